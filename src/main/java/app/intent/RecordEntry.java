package app.intent;

import android.os.Parcel;
import android.os.Parcelable;

public class RecordEntry implements Parcelable {
    private String text;
    private int number;
    private boolean flag;

    public RecordEntry() {
        text = "";
        number = 0;
        flag = false;
    }

    public void parse(String line, int position) {
        String[] fields = line.split("\u0007", -1);
        if (fields.length != 3) {
            throw new IllegalArgumentException("Malformed file");
        }
        try {
            number = Integer.parseInt(fields[0]);
            text = fields[1];
            flag = Boolean.parseBoolean(fields[2]);
        } catch (Exception e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        dest.writeInt(number);
        dest.writeByte((byte) (flag ? 1 : 0));
    }

    protected RecordEntry(Parcel in) {
        text = in.readString();
        number = in.readInt();
        flag = in.readByte() != 0;
    }

    public String getText() {
        return text;
    }

    public int getNumber() {
        return number;
    }

    public boolean isFlag() {
        return flag;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String serialize () {
        return String.valueOf(number) + '\u0007' + text + '\u0007' + flag;
    }

    public void setFlagValue(int flag) {
        this.flag = flag != 0;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public static final Creator<RecordEntry> CREATOR = new Creator<RecordEntry>() {
        @Override
        public RecordEntry createFromParcel(Parcel in) {
            return new RecordEntry(in);
        }

        @Override
        public RecordEntry[] newArray(int size) {
            return new RecordEntry[size];
        }
    };

    @Override
    public String toString() {
        return text;
    }
}

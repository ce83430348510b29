package app.intent;

import android.os.Parcel;
import android.os.Parcelable;

public class RecordEntry implements Parcelable {
    private String text;
    private int timeout;
    private boolean modifyText;

    public RecordEntry() {
        text = "";
        timeout = 0;
        modifyText = false;
    }

    public void parse(String line, int position) {
        String[] fields = line.split("\u0007", -1);
        if (fields.length != 3) {
            throw new IllegalArgumentException("Malformed file");
        }
        try {
            timeout = Integer.parseInt(fields[0]);
            text = fields[1];
            modifyText = Boolean.parseBoolean(fields[2]);
        } catch (Exception e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        dest.writeInt(timeout);
        dest.writeByte((byte) (modifyText ? 1 : 0));
    }

    protected RecordEntry(Parcel in) {
        text = in.readString();
        timeout = in.readInt();
        modifyText = in.readByte() != 0;
    }

    public String getText() {
        return text;
    }

    public int getTimeout() {
        return timeout;
    }

    public boolean isModifyText() {
        return modifyText;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String serialize () {
        return String.valueOf(timeout) + '\u0007' + text + '\u0007' + modifyText;
    }

    public void setModifyTextValue(int modifyText) {
        this.modifyText = modifyText != 0;
    }

    public void setModifyText(boolean modifyText) {
        this.modifyText = modifyText;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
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

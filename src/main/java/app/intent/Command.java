package app.intent;

import android.os.Parcel;
import android.os.Parcelable;

public class Command implements Parcelable, Comparable<Command> {
    public static final Parcelable.Creator<Command> CREATOR = new Creator<Command>() {
        @Override
        public Command createFromParcel(Parcel in) {
            return new Command(in);
        }

        @Override
        public Command[] newArray(int size) {
            return new Command[size];
        }
    };
    private String text;
    private float weight;

    public Command() {
        text = "";
        weight = 1;
    }

    protected Command(Parcel in) {
        text = in.readString();
        weight = in.readFloat();
    }

    public void parseFrom(String line, int sortOrder) {
        final String[] split = line.split("\u0007", -1);
        if (split.length != 2) {
            throw new IllegalArgumentException("Malformed file");
        }

        try {
            weight = Float.valueOf(split[0]);
            text = split[1];
        } catch (Exception e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        dest.writeFloat(weight);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getText() {
        return text;
    }

    public float getWeight() {
        return weight;
    }

    public String serialize() {
        return weight + "\u0007" + text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    @Override
    public String toString() {
        return text;
    }

    @Override
    public int compareTo(Command o) {
        return Float.compare(weight, o.getWeight());
    }
}

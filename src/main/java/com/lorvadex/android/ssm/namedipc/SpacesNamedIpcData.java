package com.lorvadex.android.ssm.namedipc;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Array;

/**
 * Carries a call name, its arguments and either a result or an error across a Parcel.
 */
public class SpacesNamedIpcData implements Parcelable {

    String name;
    Object[] args;
    Exception error;
    Object result;

    public SpacesNamedIpcData(String name, Object... args) {
        this.name = name;
        this.args = args;
        this.error = null;
        this.result = null;
    }

    protected SpacesNamedIpcData(Parcel in) {
        readFromParcel(in);
    }

    public String getName() {
        return name;
    }

    public Object[] getArgs() {
        return args;
    }

    public Exception getError() {
        return error;
    }

    public void setError(Exception error) {
        this.error = error;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    /**
     * Must read fields in the order writeToParcel writes them: name, args, error, result.
     */
    public void readFromParcel(Parcel in) {
        name = in.readString();
        args = in.readArray(getClass().getClassLoader());
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                // Parcel returns Parcelable arrays as Parcelable[]. Each is rebuilt as an array of
                // its element class so callers can cast it.
                if (args[i] instanceof Parcelable[]) {
                    args[i] = typedArrayOf(args[i]);
                }
            }
        }
        error = (Exception) in.readSerializable();
        result = in.readValue(getClass().getClassLoader());
        if (result instanceof Parcelable[]) {
            result = typedArrayOf(result);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeArray(args);
        dest.writeSerializable(error);
        dest.writeValue(result);
    }

    public static final Creator<SpacesNamedIpcData> CREATOR = new Creator<SpacesNamedIpcData>() {
        @Override
        public SpacesNamedIpcData createFromParcel(Parcel in) {
            return new SpacesNamedIpcData(in);
        }

        @Override
        public SpacesNamedIpcData[] newArray(int size) {
            return new SpacesNamedIpcData[size];
        }
    };

    /**
     * The first element's class types the whole array, so every element must share that class or
     * the cast throws. An empty array comes back as null.
     */
    private Object typedArrayOf(Object a) {
        Parcelable[] parcelables = (Parcelable[]) a;
        if (parcelables.length < 1) {
            return null;
        }
        Class<?> elementType = parcelables[0].getClass();
        Object[] results = (Object[]) Array.newInstance(elementType, parcelables.length);
        for (int i = 0; i < parcelables.length; i++) {
            results[i] = elementType.cast(parcelables[i]);
        }
        return results;
    }
}

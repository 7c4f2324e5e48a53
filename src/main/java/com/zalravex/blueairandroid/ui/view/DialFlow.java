package com.zalravex.blueairandroid.ui.view;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

public interface DialFlow {
    /**
     * get the value for the flow
     *
     * @return An instance of {@link Value} containing the current value
     */
    Value getValue();

    /**
     * Register a callback to be invoked when this view is clicked.
     *
     * @param listener The callback that will run
     */
    void setOnClickListener(View.OnClickListener listener);

    /**
     * Sets the value
     *
     * @param fanspeed The fanspeed to display
     */
    void setValue(int fanspeed, int speedMax);

    /**
     * Increments the value.
     */
    void incrementValue();

    /**
     * Holds a translation of the fanspeed level and the current airQualityAutoMode value
     */
    class Value implements Parcelable {
        public final int fanSpeedMinInclusive;
        public final int fanSpeedMaxExclusive;

        public final int fanspeed;
        //0 for manual, 1 for quiet, 2 for auto
        public final int autoMode;

        @Override
        public String toString() {
            return "Value{" +
                    "fanSpeedMinInclusive=" + fanSpeedMinInclusive +
                    ", fanSpeedMaxExclusive=" + fanSpeedMaxExclusive +
                    ", fanspeed=" + fanspeed +
                    ", autoMode=" + autoMode +
                    '}';
        }

        /**
         * The minimum is floored at 0 and the maximum is raised to at least the given minimum.
         * Fanspeed and mode are stored as given.
         */
        public Value(int fanspeed, int autoType, int fanSpeedMinInclusive, int fanSpeedMaxExclusive) {
            this.fanSpeedMinInclusive = Math.max(fanSpeedMinInclusive, 0);
            this.fanSpeedMaxExclusive = Math.max(fanSpeedMinInclusive, fanSpeedMaxExclusive);
            this.fanspeed = fanspeed;
            this.autoMode = autoType;
        }

        protected Value(Parcel in) {
            // The read order must match writeToParcel.
            fanSpeedMinInclusive = in.readInt();
            fanSpeedMaxExclusive = in.readInt();
            fanspeed = in.readInt();

            // Mode values outside 0 to 2 are read back as manual (0).
            switch (in.readInt()) {
                case 0:
                    autoMode = 0;
                    break;
                case 1:
                    autoMode = 1;
                    break;
                case 2:
                    autoMode = 2;
                    break;
                default:
                    autoMode = 0;
            }
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(fanSpeedMinInclusive);
            dest.writeInt(fanSpeedMaxExclusive);
            dest.writeInt(fanspeed);
            dest.writeInt(autoMode);
        }


        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<Value> CREATOR = new Creator<Value>() {
            @Override
            public Value createFromParcel(Parcel in) {
                return new Value(in);
            }

            @Override
            public Value[] newArray(int size) {
                return new Value[size];
            }
        };

        /**
         * In auto mode the fanspeed cycles up and, at the highest speed, switches to quiet
         * keeping the fanspeed. From quiet it switches to auto, wrapping the fanspeed only
         * when at the highest speed.
         *
         * @return an incremented state based on the current fan speed and the operating mode
         */
        Value incrementValue() {
            // Manual mode (0) keeps its mode and always advances the speed. Example with min 0 and
            // exclusive max 4: manual 3 goes to 0, auto 2 to 3, auto 3 to quiet 3, quiet 3 to auto
            // 0, and quiet 1 to auto 1.
            int newFanspeed = fanspeed;
            boolean autoToQuiet = autoMode == 2 && fanspeed == (fanSpeedMaxExclusive -1);
            int newAutoMode = autoToQuiet
                    ? 1 : (autoMode == 1 ? 2 : autoMode);
            if (!autoToQuiet && (autoMode != 1 || (fanspeed == (fanSpeedMaxExclusive -1)))) {
                newFanspeed = ((fanspeed - fanSpeedMinInclusive + 1) % (fanSpeedMaxExclusive - fanSpeedMinInclusive)) + fanSpeedMinInclusive;
            }

            return new Value(newFanspeed,
                    newAutoMode, fanSpeedMinInclusive, fanSpeedMaxExclusive);
        }
    }

}

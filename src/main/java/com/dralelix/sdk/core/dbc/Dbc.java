/*
 * Holds the CAN frame and signal definitions read from a DBC file as an ordered list of frames,
 * each with its own list of signals. Frames and signals are made through their Builder classes. A
 * CANSignal rewrites a big-endian start bit at construction, so getStartBit gives the position of
 * its least significant bit. The lists are stored and returned by reference, so adding to a
 * returned list changes the object itself.
 */
package com.dralelix.sdk.core.dbc;

import java.util.ArrayList;
import java.util.List;

public class Dbc {
    /**
     * Frames in the order addFrame was called; duplicates are kept.
     */
    private List<CANFrame> mFrameList;

    public Dbc() {
        this.mFrameList = new ArrayList<CANFrame>();
    }

    public void addFrame(CANFrame frame) {
        this.mFrameList.add(frame);
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<CANFrame> getFrameList() {
        return this.mFrameList;
    }

    public static class CANFrame {
        /**
         * The list handed to the constructor, shared with whoever passed it; addSignal appends to
         * it.
         */
        private final List<CANSignal> mSignals;

        public void addSignal(CANSignal signal) {
            mSignals.add(signal);
        }

        /**
         * Package-private, so code outside this package creates frames through Builder.
         */
        CANFrame(String name, long id, int dlc, String transmitter, List<CANSignal> signals) {
            this.mName = name;
            this.mId = id;
            this.mDlc = dlc;
            this.mTransmitter = transmitter;
            this.mSignals = signals;
        }

        private final String mName;
        private final long mId;
        private final int mDlc;
        private final String mTransmitter;

        public List<CANSignal> getSignals() {
            return mSignals;
        }

        public String getName() {
            return mName;
        }

        public long getId() {
            return mId;
        }

        public int getDlc() {
            return mDlc;
        }

        public String getTransmitter() {
            return mTransmitter;
        }

        public static class Builder {
            private String mName;
            private long mId;
            private int mDlc;
            private String mTransmitter;
            /**
             * Starts as a fresh empty list, so a frame built without setSignals can still take
             * addSignal calls; an unset name and transmitter stay null, and an unset id and dlc
             * stay 0.
             */
            private List<CANSignal> mSignals;

            public Builder() {
                mSignals = new ArrayList<>();
            }

            public CANFrame.Builder setName(final String name) {
                mName = name;
                return this;
            }

            public CANFrame.Builder setId(final long id) {
                mId = id;
                return this;
            }

            public CANFrame.Builder setDlc(final int dlc) {
                mDlc = dlc;
                return this;
            }

            public CANFrame.Builder setTransmitter(final String transmitter) {
                mTransmitter = transmitter;
                return this;
            }

            /**
             * The given list is kept by reference, so later changes to it show in the built frame.
             */
            public CANFrame.Builder setSignals(final List<CANSignal> signals) {
                mSignals = signals;
                return this;
            }

            public CANFrame build() {
                return new CANFrame(mName, mId, mDlc, mTransmitter, mSignals);
            }
        }
    }


    public static class CANSignal {
        private final String mName;
        /**
         * Holds the value from calculateStartBit, not the one passed to the builder.
         */
        private final int mStartBit;
        private final int mSignalSize;
        private final boolean mIsLittleEndian;
        private final boolean mIsSigned;
        private final double mFactor;
        private final double mOffset;
        private final double mMin;
        private final double mMax;
        private final String mUnit;
        private final String mReceiver;

        /**
         * Private, so signals are created only through Builder.
         */
        private CANSignal(String name, int startBit, int signalSize, boolean isLittleEndian,
                          boolean isSigned, double factor, double offset, double min, double max,
                          String unit, String receiver) {
            this.mName = name;
            this.mSignalSize = signalSize;
            this.mIsLittleEndian = isLittleEndian;
            this.mIsSigned = isSigned;
            this.mFactor = factor;
            this.mOffset = offset;
            this.mMin = min;
            this.mMax = max;
            this.mUnit = unit;
            this.mReceiver = receiver;

            // Must come after mIsLittleEndian and mSignalSize are assigned, because
            // calculateStartBit reads those fields; called earlier it would see false and 0.
            this.mStartBit = calculateStartBit(startBit);
        }

        /**
         * For a little-endian signal the start bit comes back unchanged. For a big-endian one the
         * given bit is taken as the most significant bit, numbered 0-7 from the low end of its
         * byte. The result is the absolute position of the least significant bit after the signal
         * runs down through that byte and into the following ones. Example: startBit 5, size 3
         * stays in byte 0 and gives 5 - 3 + 1 = 3; startBit 7, size 16 gives endByteIndex 1,
         * endBitIndexFromStartByte 0, and 0*8 + 8 = 8.
         */
        private int calculateStartBit(int startBit) {
            int calculatedStartBit;

            if (!mIsLittleEndian) {
                int mslBitIndex = startBit % 8;
                // Number of bits from the top bit (7) of the start byte down to the start bit.
                int msbBitIndex = 7 - mslBitIndex;

                int startByteIndex = startBit / 8;
                // msbBitIndex + mSignalSize - 1 is the last bit's offset counted downward from the
                // top of the start byte; dividing by 8 gives how many bytes past the start byte it
                // lands.
                int endByteIndex = startByteIndex + (((msbBitIndex + mSignalSize) - 1) / 8);

                // Index of the least significant bit within the end byte, in the same low-to-high
                // 0-7 numbering as startBit.
                int endBitIndexFromStartByte = 7 - ((msbBitIndex + mSignalSize - 1) % 8);

                int fromStartByteToEndByteLength = 8 * (endByteIndex - startByteIndex);
                int mslBitIndexFromEndByte = fromStartByteToEndByteLength + endBitIndexFromStartByte;

                // The signal ends inside its start byte, so its least significant bit is
                // mSignalSize - 1 bits below startBit.
                if (msbBitIndex + mSignalSize - 1 < 8) {
                    calculatedStartBit = startBit - mSignalSize + 1;
                } else {
                    // Equal to endByteIndex * 8 + endBitIndexFromStartByte.
                    calculatedStartBit = startByteIndex * 8 + mslBitIndexFromEndByte;
                }
            } else {
                calculatedStartBit = startBit;
            }

            return calculatedStartBit;
        }

        public String getName() {
            return mName;
        }

        public int getStartBit() {
            return mStartBit;
        }

        public int getSignalSize() {
            return mSignalSize;
        }

        public boolean isLittleEndian() {
            return mIsLittleEndian;
        }

        public boolean isSigned() {
            return mIsSigned;
        }

        public double getFactor() {
            return mFactor;
        }

        public double getOffset() {
            return mOffset;
        }

        public double getMin() {
            return mMin;
        }

        public double getMax() {
            return mMax;
        }

        public String getUnit() {
            return mUnit;
        }

        public String getReceiver() {
            return mReceiver;
        }

        /**
         * Unset fields keep Java defaults (null strings, 0 numbers, false flags), so a signal
         * built without setIsLittleEndian is treated as big-endian and gets its start bit
         * converted.
         */
        public static class Builder {
            private String mName;
            private int mStartBit;
            private int mSignalSize;
            private boolean mIsLittleEndian;
            private boolean mIsSigned;
            private double mFactor;
            private double mOffset;
            private double mMin;
            private double mMax;
            private String mUnit;
            private String mReceiver;

            public CANSignal.Builder setName(final String name) {
                mName = name;
                return this;
            }

            public CANSignal.Builder setStartBit(final int startBit) {
                mStartBit = startBit;
                return this;
            }

            public CANSignal.Builder setSignalSize(final int signalSize) {
                mSignalSize = signalSize;
                return this;
            }

            public CANSignal.Builder setIsLittleEndian(final boolean isLittleEndian) {
                mIsLittleEndian = isLittleEndian;
                return this;
            }

            public CANSignal.Builder setIsSigned(final boolean isSigned) {
                mIsSigned = isSigned;
                return this;
            }

            public CANSignal.Builder setFactor(final double factor) {
                mFactor = factor;
                return this;
            }

            public CANSignal.Builder setOffset(final double offset) {
                mOffset = offset;
                return this;
            }

            public CANSignal.Builder setMin(final double min) {
                mMin = min;
                return this;
            }

            public CANSignal.Builder setMax(final double max) {
                mMax = max;
                return this;
            }

            public CANSignal.Builder setUnit(final String unit) {
                mUnit = unit;
                return this;
            }

            public CANSignal.Builder setReceiver(final String receiver) {
                mReceiver = receiver;
                return this;
            }

            public CANSignal build() {
                return new CANSignal(mName, mStartBit, mSignalSize, mIsLittleEndian, mIsSigned,
                        mFactor, mOffset, mMin, mMax, mUnit, mReceiver);
            }
        }
    }
}

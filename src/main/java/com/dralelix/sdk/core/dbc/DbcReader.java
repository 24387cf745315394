/*
 * Parses DBC text line by line into a Dbc, turning each matching BO_ line into a CANFrame and each
 * matching SG_ line into a CANSignal on the frame currently open. A frame is added to the Dbc only
 * when the next BO_ line matches or input ends, so its signals are already attached by then. Lines
 * matching neither pattern are skipped, and a read failure yields null.
 */
package com.dralelix.sdk.core.dbc;

import com.dralelix.sdk.utils.DQLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads message and signal definitions from a DBC file.
 * <p>
 * Format for a message:
 * BO_ <ID> <MessageName>: <DLC> <Transmitter>
 * <p>
 * Format for a signal:
 * SG_ <SignalName> : <StartBit>|<SignalSize>@<ByteOrder><ValueType>
 * (<Factor>,<Offset>) [<Minimum>|<Maximum>] "<Unit>" <Receiver>
 * <ByteOrder>: 1 is Intel (little endian), any other value is Motorola
 * <ValueType>: '-' marks a signed value
 * <p>
 * Signals are added to the last message read before them.
 */
public class DbcReader {
    final static String TAG = "DbcReader";

    public static Dbc importFrom(InputStream is) {
        // With no charset given, InputStreamReader decodes with the platform default encoding.
        InputStreamReader isr = new InputStreamReader(is);
        return parseDbc(new BufferedReader(isr));
    }

    private static Dbc parseDbc(BufferedReader r) {
        Dbc dbc = new Dbc();
        try {
            String line;
            // The frame collecting SG_ lines; null until the first BO_ line matches, so signals
            // before it are dropped.
            Dbc.CANFrame lastFrame = null;
            // Groups are ID, name, DLC and transmitter; for "BO_ 100 Engine: 8 ECU" they are 100,
            // Engine, 8 and ECU. Each group accepts any word characters, so a non-numeric ID or
            // DLC makes Long.valueOf or Integer.valueOf throw NumberFormatException, which this
            // method does not catch.
            String messageRegex = "^BO\\_ (\\w+) (\\w+) *: (\\w+) (\\w+)";
            // Groups 1 to 11 follow the signal format in the class comment. For SG_ Speed :
            // 7|16@0+ (0.1,0) [0|6553.5] "km/h" ECU they give an unsigned big-endian signal at bit
            // 7, 16 bits wide, factor 0.1, unit km/h and receiver ECU.
            String signalRegex = "^SG\\_ (\\w+) : (\\d+)\\|(\\d+)@(\\d+)([\\+|\\-]) \\(([0-9.+\\-eE]+),([0-9.+\\-eE]+)\\) \\[([0-9.+\\-eE]+)\\|([0-9.+\\-eE]+)\\] \\\"(.*)\\\" (.*)";

            Pattern messagePattern = Pattern.compile(messageRegex);
            Pattern signalPattern = Pattern.compile(signalRegex);

            Matcher m;

            while ((line = r.readLine()) != null) {
                // Trimming lets indented SG_ lines pass the startsWith checks.
                line = line.trim();
                if (line.startsWith("BO_ ")) {
                    m = messagePattern.matcher(line);
                    if (m.find()) {
                        // Adding the previous frame only here keeps it open until all the signals
                        // that follow it are read.
                        if (lastFrame != null) {
                            dbc.addFrame(lastFrame);
                        }
                        lastFrame = new Dbc.CANFrame.Builder()
                                .setId(Long.valueOf(m.group(1)))
                                .setName(m.group(2))
                                .setDlc(Integer.valueOf(m.group(3)))
                                .setTransmitter(m.group(4))
                                .build();
                    }
                } else if (line.startsWith("SG_ ")) {
                    m = signalPattern.matcher(line);
                    if (m.find()) {
                        Dbc.CANSignal lastSignal = new Dbc.CANSignal.Builder()
                                .setName(m.group(1))
                                .setStartBit(Integer.valueOf(m.group(2)))
                                .setSignalSize(Integer.valueOf(m.group(3)))
                                .setIsLittleEndian(Integer.valueOf(m.group(4)) == 1)
                                .setIsSigned(m.group(5).equals("-"))
                                .setFactor(Double.valueOf(m.group(6)))
                                .setOffset(Double.valueOf(m.group(7)))
                                .setMin(Double.valueOf(m.group(8)))
                                .setMax(Double.valueOf(m.group(9)))
                                .setUnit(m.group(10))
                                .setReceiver(m.group(11))
                                .build();
                        if (lastFrame != null) {
                            lastFrame.addSignal(lastSignal);
                        }
                    }
                }
            }
            // The last frame has no BO_ line after it, so it is added here.
            if (lastFrame != null) {
                dbc.addFrame(lastFrame);
            }

        } catch (IOException e) {
            DQLog.e(TAG, e.getMessage());
            // Frames parsed before the failure are discarded.
            return null;
        }
        return dbc;
    }
}

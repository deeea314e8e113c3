/*
 * Stand-in for DHWR, the handwriting recognizer of another maker that SmartUnlockCanvas calls
 * (no registry serves it). It keeps the ink written into it and recognizes it over
 * android.gesture's GestureStore, against one-stroke templates of the allowed characters built
 * here in code (uppercase Latin and the user characters; it holds no Hangul templates). Only the
 * members the canvas calls; error codes are bits, as the canvas ORs them.
 */
package com.diotek.dhwr;

import android.gesture.Gesture;
import android.gesture.GesturePoint;
import android.gesture.GestureStore;
import android.gesture.GestureStroke;
import android.gesture.Prediction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public final class DHWR {
    public static final int DTYPE_UPPERCASE = 0x0001;
    public static final int DTYPE_WANSUNG = 0x0100;
    public static final int DTYPE_CONSONANT = 0x0200;
    public static final int DTYPE_VOWEL = 0x0400;

    private static final int ERR_NONE = 0;
    private static final int ERR_PARAM = 0x01;
    private static final int ERR_NO_INK = 0x02;
    private static final int ERR_REJECTED = 0x04;

    /** Best match farther than this angle (radians, between resampled strokes) is rejected. */
    private static final double MAX_DISTANCE = 0.45;
    /**
     * Each template is also stored turned by this much either way: GestureStore turns a stroke to
     * the nearest multiple of 45 degrees first, and a slanted letter near a boundary may go either.
     */
    private static final int TURN_DEGREES = 20;
    /** GestureStore's 8-orientation style: a stroke may turn by less than 22.5 degrees. */
    private static final int ORIENTATION_SENSITIVE_8 = 8;

    /**
     * One-stroke templates on a 10 x 10 grid (y downward), as x,y pairs in writing order. The
     * straight ones bow a little, as a hand draws them.
     */
    private static final Map<Character, float[]> TEMPLATES = new HashMap<Character, float[]>();
    static {
        TEMPLATES.put('A', new float[] {0, 10, 5, 0, 10, 10});
        TEMPLATES.put('B', new float[] {0, 10, 0, 0, 7, 0, 9, 2, 7, 5, 0, 5, 8, 5, 10, 8, 8, 10, 0, 10});
        TEMPLATES.put('C', new float[] {10, 1, 5, 0, 1, 2, 0, 5, 1, 8, 5, 10, 10, 9});
        TEMPLATES.put('D', new float[] {0, 10, 0, 0, 5, 0, 9, 2, 10, 5, 9, 8, 5, 10, 0, 10});
        TEMPLATES.put('E', new float[] {10, 0, 0, 0, 0, 5, 7, 5, 0, 5, 0, 10, 10, 10});
        TEMPLATES.put('F', new float[] {10, 0, 0, 0, 0, 5, 7, 5, 0, 5, 0, 10});
        TEMPLATES.put('G', new float[] {10, 1, 5, 0, 1, 2, 0, 5, 1, 8, 5, 10, 9, 9, 10, 6, 6, 6});
        TEMPLATES.put('H', new float[] {0, 0, 0, 10, 0, 5, 10, 5, 10, 0, 10, 10});
        TEMPLATES.put('I', new float[] {5, 0, 5.5f, 5, 5, 10});
        TEMPLATES.put('J', new float[] {10, 0, 10, 7, 8, 10, 4, 10, 0, 7});
        TEMPLATES.put('K', new float[] {0, 0, 0, 10, 0, 5, 10, 0, 0, 5, 10, 10});
        TEMPLATES.put('L', new float[] {0, 0, 0, 10, 10, 10});
        TEMPLATES.put('M', new float[] {0, 10, 0, 0, 5, 6, 10, 0, 10, 10});
        TEMPLATES.put('N', new float[] {0, 10, 0, 0, 10, 10, 10, 0});
        TEMPLATES.put('O', new float[] {5, 0, 1, 2, 0, 5, 1, 8, 5, 10, 9, 8, 10, 5, 9, 2, 5, 0});
        TEMPLATES.put('P', new float[] {0, 10, 0, 0, 7, 0, 10, 2, 10, 4, 7, 6, 0, 6});
        TEMPLATES.put('Q', new float[] {5, 0, 1, 2, 0, 5, 1, 8, 5, 10, 9, 8, 10, 5, 9, 2, 5, 0, 11, 11});
        TEMPLATES.put('R', new float[] {0, 10, 0, 0, 7, 0, 10, 2, 10, 4, 7, 6, 0, 6, 10, 10});
        TEMPLATES.put('S', new float[] {10, 1, 5, 0, 1, 2, 1, 4, 5, 5, 9, 6, 9, 8, 5, 10, 0, 9});
        TEMPLATES.put('T', new float[] {0, 0, 10, 0, 5, 0, 5, 10});
        TEMPLATES.put('U', new float[] {0, 0, 0, 7, 2, 10, 8, 10, 10, 7, 10, 0});
        TEMPLATES.put('V', new float[] {0, 0, 5, 10, 10, 0});
        TEMPLATES.put('W', new float[] {0, 0, 2.5f, 10, 5, 4, 7.5f, 10, 10, 0});
        TEMPLATES.put('X', new float[] {0, 0, 10, 10, 10, 0, 0, 10});
        TEMPLATES.put('Y', new float[] {0, 0, 5, 5, 10, 0, 5, 5, 5, 10});
        TEMPLATES.put('Z', new float[] {0, 0, 10, 0, 0, 10, 10, 10});
        TEMPLATES.put('/', new float[] {10, 0, 4.5f, 4.5f, 0, 10});
    }

    private static int sLeft, sTop, sRight, sBottom;
    private static char[] sUserChars = new char[0];
    private static int sTypes;
    private static int sCandidates = 1;
    private static GestureStore sStore;
    private static final ArrayList<GestureStroke> sStrokes = new ArrayList<GestureStroke>();
    private static final ArrayList<GesturePoint> sStroke = new ArrayList<GesturePoint>();

    private DHWR() {
    }

    /** Starts a recognizer session: no writing area, characters or ink yet. */
    public static int Create() {
        sLeft = sTop = sRight = sBottom = 0;
        sUserChars = new char[0];
        sTypes = 0;
        sCandidates = 1;
        sStore = null;
        return InkClear();
    }

    /**
     * Sets the area the ink is written in; points outside it are clipped to it. The size rate
     * must be positive; the matching itself is free of scale.
     */
    public static int SetWritingArea(int left, int top, int right, int bottom, int sizeRate) {
        if (right <= left || bottom <= top || sizeRate <= 0)
            return ERR_PARAM;
        sLeft = left;
        sTop = top;
        sRight = right;
        sBottom = bottom;
        return ERR_NONE;
    }

    /** Adds the first {@code size} characters to those recognized, whatever the input types. */
    public static void SetUserCharSet(char[] chars, int size) {
        sUserChars = new char[Math.max(0, Math.min(size, chars == null ? 0 : chars.length))];
        if (sUserChars.length > 0)
            System.arraycopy(chars, 0, sUserChars, 0, sUserChars.length);
        sStore = null;
    }

    /**
     * Sets the input modes: {@code modes[i][0]} the language, {@code modes[i][1]} the DTYPE_*
     * flags of the characters recognized, for the first {@code modeCount} modes;
     * {@code candidates[0]} the number of candidates Recognize writes.
     */
    public static int SetAttribute(int session, int[][] modes, int modeCount, int[] candidates) {
        if (modes == null || modeCount < 1 || modeCount > modes.length
                || candidates == null || candidates.length < 1 || candidates[0] < 1)
            return ERR_PARAM;
        int types = 0;
        for (int i = 0; i < modeCount; i++)
            types |= modes[i][1];
        sTypes = types;
        sCandidates = candidates[0];
        sStore = null;
        return ERR_NONE;
    }

    public static int InkClear() {
        sStrokes.clear();
        sStroke.clear();
        return ERR_NONE;
    }

    public static int AddPoint(short x, short y) {
        if (sRight <= sLeft)
            return ERR_PARAM;
        float px = Math.max(sLeft, Math.min(sRight, x));
        float py = Math.max(sTop, Math.min(sBottom, y));
        sStroke.add(new GesturePoint(px, py, sStroke.size()));
        return ERR_NONE;
    }

    public static int EndStroke() {
        if (sStroke.isEmpty())
            return ERR_NO_INK;
        sStrokes.add(new GestureStroke(sStroke));
        sStroke.clear();
        return ERR_NONE;
    }

    /**
     * Recognizes the ended strokes, joined in writing order as the templates are drawn. Writes
     * the candidates, best first, one character each from {@code result[0]}, then a '\0'.
     */
    public static int Recognize(char[] result) {
        if (result == null || result.length == 0)
            return ERR_PARAM;
        ArrayList<GesturePoint> ink = new ArrayList<GesturePoint>();
        for (GestureStroke stroke : sStrokes) {
            for (int i = 0; i < stroke.points.length; i += 2)
                ink.add(new GesturePoint(stroke.points[i], stroke.points[i + 1], ink.size()));
        }
        if (ink.size() < 2)
            return ERR_NO_INK;
        GestureStroke joined = new GestureStroke(ink);
        if (joined.length == 0)
            return ERR_NO_INK;
        Gesture gesture = new Gesture();
        gesture.addStroke(joined);

        // GestureStore scores NaN where ink lies exactly along a template (acos just past +-1)
        ArrayList<Prediction> predictions = new ArrayList<Prediction>();
        for (Prediction prediction : store().recognize(gesture)) {
            if (!Double.isNaN(prediction.score))
                predictions.add(prediction);
        }
        Collections.sort(predictions, new Comparator<Prediction>() {
            public int compare(Prediction a, Prediction b) {
                return Double.compare(b.score, a.score);
            }
        });
        if (predictions.isEmpty() || 1 / predictions.get(0).score > MAX_DISTANCE)
            return ERR_REJECTED;
        int count = Math.min(Math.min(sCandidates, predictions.size()), result.length);
        for (int i = 0; i < count; i++)
            result[i] = predictions.get(i).name.charAt(0);
        if (count < result.length)
            result[count] = '\0';
        return ERR_NONE;
    }

    /** The templates of the characters allowed now: uppercase letters and the user characters. */
    private static GestureStore store() {
        if (sStore != null)
            return sStore;
        sStore = new GestureStore();
        sStore.setOrientationStyle(ORIENTATION_SENSITIVE_8);
        for (Map.Entry<Character, float[]> template : TEMPLATES.entrySet()) {
            char c = template.getKey();
            boolean allowed = (sTypes & DTYPE_UPPERCASE) != 0 && c >= 'A' && c <= 'Z';
            for (char user : sUserChars)
                allowed |= user == c;
            for (int turn = -TURN_DEGREES; allowed && turn <= TURN_DEGREES; turn += TURN_DEGREES)
                sStore.addGesture(String.valueOf(c), gesture(template.getValue(), turn));
        }
        return sStore;
    }

    /** A template's stroke, scaled up and turned by {@code degrees} about the grid's centre. */
    private static Gesture gesture(float[] xy, int degrees) {
        double cos = Math.cos(Math.toRadians(degrees));
        double sin = Math.sin(Math.toRadians(degrees));
        ArrayList<GesturePoint> points = new ArrayList<GesturePoint>();
        for (int i = 0; i < xy.length; i += 2) {
            double x = xy[i] - 5;
            double y = xy[i + 1] - 5;
            points.add(new GesturePoint((float) (50 + 10 * (x * cos - y * sin)),
                    (float) (50 + 10 * (x * sin + y * cos)), i));
        }
        Gesture gesture = new Gesture();
        gesture.addStroke(new GestureStroke(points));
        return gesture;
    }
}

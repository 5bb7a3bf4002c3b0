/*
 * Holds one of two strings, tagged by the right flag: left() fills leftValue, right() fills
 * rightValue, and the unused side stays null.
 */
package com.tordenix.rum.android.sdk.util;

public class Either {
        public final String leftValue;
        public final String rightValue;
        public final boolean right;

        /**
         * The public constructor does not enforce that rule; it stores both values exactly as
         * given.
         */
        public Either(boolean right, String leftValue, String rightValue) {
            this.right = right;
            this.leftValue = leftValue;
            this.rightValue = rightValue;
        }

        public static Either left(String value) {
            return new Either(false, value, null);
        }

        public static Either right(String value) {
            return new Either(true, null, value);
        }

        public String getLeftValue() {
            return leftValue;
        }

        public String getRightValue() {
            return rightValue;
        }

        public boolean isRight() {
            return right;
        }
}

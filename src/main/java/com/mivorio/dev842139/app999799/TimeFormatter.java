/*
 * Negative values give "0:00", and partial seconds are dropped, so 65999 also gives "1:05".
 * Minutes are not wrapped into hours: 3723000 ms is 3723 s, giving "62:03".
 */
package com.mivorio.dev842139.app999799;

/**
 * Formats a time in milliseconds as minutes and seconds, e.g. 65000 as "1:05".
 */
public class TimeFormatter {
   
   static String format(int millis) {
      int seconds = Math.max(millis, 0) / 1000;
      return (seconds / 60) + ":" + (seconds % 60 < 10 ? "0" : "") + (seconds % 60);
   }
}

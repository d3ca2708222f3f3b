/*
 * Holds one time-value pair plus a slot index, which is -1 until copyFrom assigns it, and also
 * serves as a Comparator that orders samples by time. Equality compares time and value and ignores
 * slot.
 */
package com.milerel.logbook.service.ecu.reader;

import java.util.Comparator;

public class Sample implements Comparator {

  private long time;
  private int value;
  private int slot = -1;

  public Sample() {
  }

  public Sample(long a_time, int a_week) {
    time = a_time;
    value = a_week;
  }

  @Override
  public int compare(Object o1, Object o2) {
    return this.compareByTime((Sample) o1, (Sample) o2);
  }

  public int compareByTime(Sample o1, Sample o2) {
    int result = 0;
    if ((o1 != null) && (o2 != null)) {
      // A null on either side compares as 0; for example, times 1500 and 1000 give 500, which
      // sorts the first sample after the second.
      result = (int) (o1.getTime() - o2.getTime());
    }
    return result;
  }

  @Override
  public boolean equals(Object object) {
    boolean result = false;
    if (object instanceof Sample) {
      Sample item = (Sample) object;
      if ((this.getTime() == item.getTime()) && (this.getValue() == item.getValue())) {
        result = true;
      }
    }
    return result;
  }

  public void copyFrom(Sample a_src, int a_slot) {
    this.time = a_src.getTime();
    this.value = a_src.getValue();
    this.slot = a_slot;
  }

  public long getTime() {
    return time;
  }

  public int getValue() {
    return value;
  }

  public int getSlot() {
    return slot;
  }

}

/*
 * Collects samples into one batch, tracks the smallest and largest sample time, and orders batches
 * by their minimum time. Samples equal by time and value are added only once, sortSamples puts the
 * list in time order, and the status moves from WAIT to GOT through markGot and to HANDLED through
 * markHandled. The index is a position assigned by the caller.
 */
package com.milerel.logbook.service.ecu.reader;

import com.milerel.protocol.ByteUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class SampleBatch implements Comparator {

  private final List<Sample> samples = new ArrayList<Sample>();
  /**
   * The bounds start at opposite extremes, so an earlier sample lowers minTime, while maxTime
   * moves only for a sample later than EPOCH_2017.
   */
  private Long minTime = ByteUtil.MAX_INT32;
  private Long maxTime = ByteUtil.EPOCH_2017;
  private int index;
  private BatchStatus status = BatchStatus.WAIT;

  @Override
  public int compare(Object o1, Object o2) {
    return this.compareByTime((SampleBatch) o1, (SampleBatch) o2);
  }

  public int compareByTime(SampleBatch o1, SampleBatch o2) {
    int result = 0;
    if ((o1 != null) && (o2 != null)) {
      // For example, batch minima of 200 and 300 give -100, which puts the first batch ahead of
      // the second.
      result = (int) (o1.getMinTime() - o2.getMinTime());
    }
    return result;
  }

  void addSample(Sample a_sample) {
    // The bounds are updated even when the sample is a duplicate and is not added.
    if (a_sample.getTime() < minTime) {
      minTime = a_sample.getTime();
    }
    if (a_sample.getTime() > maxTime) {
      maxTime = a_sample.getTime();
    }
    if (!samples.contains(a_sample)) {
      samples.add(a_sample);
    }
  }

  void sortSamples() {
    Collections.sort(samples, new Sample());
  }

  void clear() {
    // Empties only the list; minTime, maxTime and status keep their values.
    samples.clear();
  }

  List<Sample> getSamples() {
    // Returns the batch's own list, so any change a caller makes to it changes the batch.
    return samples;
  }

  Long getMinTime() {
    return minTime;
  }

  Long getMaxTime() {
    return maxTime;
  }

  void markGot() {
    // The status moves only from WAIT, so a HANDLED batch never returns to GOT.
    if (status == BatchStatus.WAIT) {
      status = BatchStatus.GOT;
    }
  }

  void markHandled() {
    status = BatchStatus.HANDLED;
  }

  BatchStatus getStatus() {
    return status;
  }

  void setIndex(int a_index) {
    index = a_index;
  }

  int getIndex() {
    return index;
  }

  enum BatchStatus {
    WAIT, GOT, HANDLED
  }

}

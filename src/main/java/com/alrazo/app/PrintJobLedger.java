package com.alrazo.app;

/** Tracks the single active print job; once closed, no job can begin or stay active. */
final class PrintJobLedger {
  static final int NO_JOB = 0;

  private int activeJob = NO_JOB;
  private int nextJob = 1;
  private boolean closed;

  int begin() {
    if (closed) return NO_JOB;
    // Starting a job replaces any unfinished one, so the earlier number stops being active and
    // finishing it later returns false.
    activeJob = nextJob;
    nextJob += 1;
    return activeJob;
  }

  boolean isActive(int job) {
    return !closed && job != NO_JOB && job == activeJob;
  }

  boolean finish(int job) {
    if (!isActive(job)) return false;
    activeJob = NO_JOB;
    return true;
  }

  boolean isClosed() {
    return closed;
  }

  /** Closes the ledger and returns the job that was active, or NO_JOB. */
  int close() {
    closed = true;
    final int retired = activeJob;
    activeJob = NO_JOB;
    return retired;
  }
}

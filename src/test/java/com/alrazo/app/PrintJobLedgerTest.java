package com.alrazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The ledger beneath the print jobs: only the newest job is active, and none once it is closed. */
public class PrintJobLedgerTest {
  @Test
  public void ledgerKeepsOnlyTheNewestJobActiveUntilClosed() {
    PrintJobLedger ledger = new PrintJobLedger();
    int superseded = ledger.begin();
    int current = ledger.begin();
    assertFalse(ledger.finish(superseded));
    assertTrue(ledger.finish(current));
    assertFalse(ledger.finish(current));

    int pending = ledger.begin();
    assertEquals(pending, ledger.close());
    assertFalse(ledger.isActive(pending));
    assertEquals(PrintJobLedger.NO_JOB, ledger.begin());
    assertEquals(PrintJobLedger.NO_JOB, ledger.close());
  }
}

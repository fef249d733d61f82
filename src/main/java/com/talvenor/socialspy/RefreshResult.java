/*
 * Outcome of one refresh pass: the fetched items and the names of failed accounts, with both lists
 * starting empty rather than null.
 */
package com.talvenor.socialspy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class RefreshResult implements Serializable {

  public List failedAccounts;
  public List items;

  public RefreshResult() {
    items = new ArrayList();
    failedAccounts = new ArrayList();
  }
}

/*
 * A mutable counter paired with a flag, both starting cleared.
 */
package com.torrolio.core.gesture;

public class Tally {
  public int count;
  public boolean done;
  
  public Tally() {
    this.count = 0;
    this.done = false;
  }
}

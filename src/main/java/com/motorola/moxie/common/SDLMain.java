/*
 * Runnable that calls MoxieSDL.nativeInit() on whichever thread runs it.
 */
package com.motorola.moxie.common;

class SDLMain implements Runnable {

  @Override
  public void run() {
    MoxieSDL.nativeInit();
  }
}

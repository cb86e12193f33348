// Stand-in for the phone's Nokia sound API (com.nokia.mid.sound.Sound), the phone's speaker, which
// no registry serves: it keeps the data and type it was given and plays nothing audible.
package com.nokia.mid.sound;

public class Sound
{
  public static final int FORMAT_TONE=1;
  public static final int FORMAT_WAV=5;

  byte[] data;
  int type;

  public Sound(byte[] data,int type)
  {
    this.data=data;
    this.type=type;
  }

  public void play(int loop)
  {
  }
}

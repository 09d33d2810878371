/*
 * Stand-in for the Unity player's own network state holder, whose b field NetworkListener writes.
 */
package com.unity3d.player.a;

public class s {
  public int b;
}

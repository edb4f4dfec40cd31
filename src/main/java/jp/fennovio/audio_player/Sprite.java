/*
 * Holds the IMAGE_UV id, position and visibility for one image that AudioPlayer draws.
 */
package jp.fennovio.audio_player;

import java.awt.Point;

class Sprite {
  boolean _is_display;
  int     _uv_id;
  Point   _pos              = new Point();
   
  public Sprite(int uv_id) {
    _is_display = true;
    _uv_id      = uv_id;
  }
}

/*
 * Plays an audio clip named by the page's parameters in a loop and draws a 256x48 player window
 * with play and stop buttons, a blinking playing sign and a scrolling title. A worker thread calls
 * process and then repaint about every 100 ms. process runs a state machine: request methods only
 * queue _next_state, and the change takes effect at the start of the next tick. paint renders into
 * an off-screen buffer that process, paint and terminate share under the applet's lock. stop
 * releases the buffer, the button sprites and the clip, and start launches again once the buffer
 * is gone.
 */
package jp.fennovio.audio_player;

import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.net.URL;

public class AudioPlayer extends Applet
  implements Runnable, MouseListener, MouseMotionListener
{
  /**
   * init and start compare the running version to this with String.compareTo, character by
   * character; for example "1.4.2" passes because '4' sorts after '3' at the third character.
   */
  private static String JAVA_VERSION = "1.3.1";
  private static final int  FPS                 = 10;
  private static int        _fps                = FPS;
  private static final Font FONT                =  new Font("Monospaced", Font.PLAIN, 10);
  private static final int  SCREEN_WIDTH        = 256;
  private static final int  SCREEN_HEIGHT       = 48;
  /**
   * A level indexes PRINT_LEVEL_STRINGS, and dbgPrint prints a message only when its level is at
   * most _dbg_print_level.
   */
  private static final int  PRINT_LEVEL_ERROR   = 0;
  private static final int  PRINT_LEVEL_INFO    = 1;
  private static final int  PRINT_LEVEL_VERBOSE = 2;
  private static final String[]  PRINT_LEVEL_STRINGS = {"error   - ", "info    - ", "verbose - "};
  /**
   * Text is clipped to this rectangle, and the scrolling title wraps at its left and right edges.
   */
  private static final Rectangle TEXT_AREA      = new Rectangle(8, 8, 240, 16);
  
  /**
   * In _next_state this value means no change is pending.
   */
  private static final int STATE_NULL                  = -1;
  /**
   * The launch states share high byte 0x01 and the playback states share 0x02; the values appear
   * only as switch labels and in the state-change debug print.
   */
  private static final int STATE_LAUNCH_INIT           = 0x0100;
  private static final int STATE_LAUNCH                = 0x0101;
  private static final int STATE_REQUEST_WAIT          = 0x0200;
  private static final int STATE_AUDIO_LOAD_INIT       = 0x0201;
  private static final int STATE_AUDIO_LOAD            = 0x0202;
  private static final int STATE_AUDIO_LOAD_NG         = 0x0203;
  private static final int STATE_AUDIO_PLAY_INIT       = 0x0204;
  private static final int STATE_AUDIO_PLAY            = 0x0205;
  private static final int STATE_AUDIO_STOP_INIT       = 0x0206;
  private static final int STATE_AUDIO_STOP            = 0x0207;
  private static final int STATE_SCROLL_WAIT           = 0x0208;
  private static final int STATE_SCROLL                = 0x0209;
  
  /**
   * A uv id selects a four-int record in IMAGE_UV starting at id * 4; for example id 3 gives index
   * 12, so the source rectangle is (16, 16, 16, 16).
   */
  private static final int   IMAGE_UV_PLAY_OFF      = 0;
  private static final int   IMAGE_UV_PLAY_ON       = 1;
  private static final int   IMAGE_UV_STOP_OFF      = 2;
  private static final int   IMAGE_UV_STOP_ON       = 3;
  private static final int   IMAGE_UV_PLAY_SIGN_1   = 4;
  private static final int   IMAGE_UV_PLAY_SIGN_2   = 5;
  // src_x, src_y, w, h per uv id
  private static int[] IMAGE_UV = new int[] {
    0,                                                                 0,                             16, 16,
    0,                                                                 16,                            16, 16,
    16,                                                                0,                             16, 16,
    16,                                                                16,                            16, 16,
    32,                                                                0,                             16, 16,
    32,                                                                16,                            16, 16,
  };
  
  /**
   * Chip ids number 8x8 cells of the parts image, eight per row; id 31 is column 7, row 3, so it
   * is read from source (56, 24).
   */
  private static final int CHIP_ID_WINDOW_BACK           = 8 * 3 + 7;
  private static final int CHIP_ID_WINDOW_CORNER_LT      = 6;
  private static final int CHIP_ID_WINDOW_CORNER_RT      = 7;
  private static final int CHIP_ID_WINDOW_CORNER_RB      = 15;
  private static final int CHIP_ID_WINDOW_CORNER_LB      = 14;
  private static final int CHIP_ID_WINDOW_V              = 8 * 2 + 6;
  private static final int CHIP_ID_WINDOW_H              = 8 * 2 + 7;
  
  /**
   * getCollisionId returns the index of the first rectangle containing the point, so the order
   * here must match the COLLISION_AREA ids; the rectangles cover the two button sprites at
   * BUTTONS_POS.
   */
  private static Rectangle[] COLLISION_AREAS = new Rectangle[] {
    new Rectangle(8,  24, 16, 16),
    new Rectangle(24, 24, 16, 16),
  };
  private static final int COLLISION_AREA_PLAY          = 0;
  private static final int COLLISION_AREA_STOP          = 1;
  
  /**
   * This is volatile because run re-reads it on the worker thread on each pass, while terminate
   * and startThread write it from other threads.
   */
  private volatile Thread         _thread_main;
  private          Image          _off_screen;
  private          Image          _bg_image;
  private          Image          _image_parts;
  private          Graphics       _g;
  // state
  private          int            _state                = STATE_NULL;
  /**
   * init replaces this with STATE_LAUNCH_INIT, so this initial value never takes effect once init
   * passes the version check.
   */
  private          int            _next_state           = STATE_REQUEST_WAIT;
  /**
   * This counts ticks since the last state change; process uses it for the scroll delay and the
   * sign blink.
   */
  private          int            _state_counter;
  // flag
  private          boolean        _is_request_ok;
  // audio
  private          AudioClip      _audio_clip;
  private          String         _artist_name;
  private          String         _audio_name;
  private          String         _audio_path;
  // scroll
  private          String         _scroll_str;
  private          int            _scroll_pos_x;
  /**
   * This is the horizontal pixels moved per STATE_SCROLL tick; init sets it to -4, which moves the
   * text left.
   */
  private          int            _scroll_v_x;
  
  // debug
  private          int            _dbg_print_level = PRINT_LEVEL_VERBOSE;
  
  // GUI関係
  private          Point          _mouse_pos       = new Point();
  private   final  static int     BUTTON_PLAY      = 0;
  private   final  static int     BUTTON_STOP      = 1;
  private   final  static int     BUTTONS_NUM      = 2;
  private          final static Point[] BUTTONS_POS= {
    new Point(8,   24),
    new Point(24,  24),
  };
  /**
   * This is null before launch and after terminate; the states that change button images use it
   * without a null check, so they rely on launch having run.
   */
  private          Sprite[]       _sprite_buttons;
  private          Sprite         _sprite_playing_sign;
  /**
   * This becomes true after STATE_LAUNCH has built the background and the sprites; until then
   * paintOffScreen fills black and draws no sprites.
   */
  boolean                         _is_launch;
  
  //===============================================
  // dbgPrint
  //===============================================
  private void dbgPrint(String str, int level) {
    // Lower levels are more severe, so the default verbose level prints everything.
    if (level <= _dbg_print_level) {
      StringBuffer        str_buffer;
      str_buffer = new StringBuffer(128);
      str_buffer.append(PRINT_LEVEL_STRINGS[level]);
      str_buffer.append(AudioPlayer.class.getName());
      str_buffer.append("::");
      str_buffer.append(str);
      
      System.out.println(str_buffer.toString());
    }
  }
  
  /**
   * If the version check fails, init returns before creating the buffer or the thread, and start
   * repeats the same check, so the applet stays blank.
   */
  public void init() {
    dbgPrint(new StringBuffer("init java version:").append(getVersion()).toString(), PRINT_LEVEL_INFO);
    
    if (getVersion().compareTo(JAVA_VERSION) < 0) {
      dbgPrint(new StringBuffer("version error. need version is ").append(JAVA_VERSION).toString(),PRINT_LEVEL_INFO);
      return;
    }
    _is_request_ok   = false;
    _is_launch       = false;
    _state           = STATE_NULL;
    // Launch goes through STATE_LAUNCH_INIT first, so one frame with the launching text is drawn
    // before the parts image load blocks the thread.
    _next_state      = STATE_LAUNCH_INIT;
    _off_screen      = createImage(SCREEN_WIDTH, SCREEN_HEIGHT);
    _g               = _off_screen.getGraphics();
    addMouseListener(this);
    addMouseMotionListener(this);
    _scroll_v_x      = -4;
    startThread();
  }
  public synchronized void start() {
    // After stop released the buffer, sprites and clip, a return to the page launches again. Right
    // after init the buffer exists and nothing is done.
    if ((_off_screen == null) && (getVersion().compareTo(JAVA_VERSION) >= 0)) {
      _is_request_ok   = false;
      _is_launch       = false;
      _next_state      = STATE_LAUNCH_INIT;
      _off_screen      = createImage(SCREEN_WIDTH, SCREEN_HEIGHT);
      _g               = _off_screen.getGraphics();
      startThread();
    }
  }
  public void stop() {
    terminate();
  }
  /**
   * update is overridden to skip AWT's background clear, because the buffer covers the whole area;
   * nothing is drawn while no worker thread runs.
   */
  public void update(Graphics g) {
    if ( _thread_main != null ) {
      paint( g );
    }
  }
  /**
   * paint is synchronized so it cannot draw from the buffer while terminate disposes it.
   */
  public synchronized void paint(Graphics g) {
    if ( _g == null ) {
      return;
    }
    paintOffScreen();
    g.drawImage( _off_screen, 0, 0, this );
  }
  
  public void run() {
    try{
      Thread  thisThread =  Thread.currentThread();
      // The loop ends when terminate clears _thread_main or start installs a newer thread.
      while ( _thread_main == thisThread ) {
        process();
        repaint();
        // At 100 ms per tick, the scroll delay of more than 10 ticks is about 1.1 s, and one sign
        // blink period of 10 ticks is about 1 s.
        sleep( 100 );
      }
    } catch( Exception e ){
      e.printStackTrace();
      dbgPrint(e.toString(), PRINT_LEVEL_ERROR);
    }
    // A thread that start has already replaced leaves the new one running.
    if ( _thread_main == Thread.currentThread() ) {
      _thread_main = null;
    }
  }
  
  /**
   * The play area restarts the loaded clip through requestRePlayAudio instead of loading it again.
   */
  public void mouseClicked(MouseEvent e) {
    int collisionId = getCollisionId(COLLISION_AREAS, e.getX(), e.getY());
    if ( collisionId != -1) {
      switch (collisionId) {
      case COLLISION_AREA_STOP:
          requestStopAudio();
          break;
      case COLLISION_AREA_PLAY:
          requestRePlayAudio();
          break;
      }
    }
  }
  public void mouseEntered(MouseEvent e) {
  }
  public void mouseExited(MouseEvent e) {
  }
  public void mousePressed(MouseEvent e) {
  }
  public void mouseReleased(MouseEvent e) {
  }
  public void mouseDragged(MouseEvent e) {
  }
  /**
   * This shows a hand cursor over either button area and stores the last pointer position.
   */
  public void mouseMoved(MouseEvent e) {
      int     collision_id;
      
      collision_id = getCollisionId(COLLISION_AREAS, e.getX(), e.getY());
      if ( collision_id != -1) {
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      } else {
        setCursor(Cursor.getDefaultCursor());
      }
      _mouse_pos.x  = e.getX();
      _mouse_pos.y  = e.getY();
  }
  
  
  /**
   * An interrupt only ends the current sleep early; the loop keeps running.
   */
  private static void sleep( int time ) {
    try{
      Thread.sleep( time );
    }catch( InterruptedException ie ){
      ie.printStackTrace();
    }
  }
  public synchronized void terminate()
  {
    // Clearing this makes run leave its loop; a running tick or paint finishes first, since they
    // hold the same lock.
    _thread_main = null;
    _sprite_buttons = null;
    if ( _g != null ) {
      _g.dispose();
      _g = null;
    }
    if ( _off_screen != null ) {
      _off_screen.flush();
      _off_screen = null; 
    }
    if ( _audio_clip != null ) {
      _audio_clip.stop();
      _audio_clip = null;
    }
    dbgPrint("terminate", PRINT_LEVEL_INFO);
    
  }
  /**
   * Runs one tick. A state queued in _next_state takes effect at the start of the next tick and
   * resets _state_counter to 0. Request methods may set it from the event thread between ticks, and
   * the last write before a tick wins.
   */
  public synchronized void process()
  {
    // stop may have released the buffer and sprites after run's check of _thread_main.
    if ( _g == null ) {
      return;
    }
    // A pending state is applied here, before the switch, so each state's case first runs with
    // _state_counter at 0.
    if (_next_state != STATE_NULL) {
      dbgPrint( new StringBuffer("state change:").append(_state).append("->").append(_next_state).toString(), PRINT_LEVEL_INFO);
      _state      = _next_state;
      _next_state = STATE_NULL;
      _state_counter   = 0;
    }
    
    switch (_state) {
     case STATE_LAUNCH_INIT:
        _next_state    = STATE_LAUNCH;
        break;
     case STATE_LAUNCH:
        URL                   url;
        int                   bt_i;
        // This resolves relative to this class's package, while the audio path in STATE_AUDIO_LOAD
        // resolves from the class loader root.
        url           = getClass().getResource("data/img/parts.gif");
        _image_parts = Toolkit.getDefaultToolkit().getImage(url);
        MediaTracker  m_tracker;
        m_tracker     = new MediaTracker(this);
        m_tracker.addImage( _image_parts, 0);
        try {
          // This blocks the worker thread, while it holds the lock, until the parts image has
          // loaded, so the chips drawn below come from a loaded image; on an exception it calls
          // terminate.
          m_tracker.waitForAll();
        } catch ( Exception e ) {
          e.printStackTrace();
          dbgPrint(e.toString(), PRINT_LEVEL_ERROR);
          terminate();
        }
        _bg_image = createImage(SCREEN_WIDTH, SCREEN_HEIGHT);
        Graphics g_bg;
        g_bg = _bg_image.getGraphics();
        int chip_id;
        int chip_w  = 8;
        int chip_h  = 8;
        // 256 / 8 gives 32 columns and 48 / 8 gives 6 rows of chips.
        int chip_x_num              = SCREEN_WIDTH / chip_w;
        int chip_y_num              = SCREEN_HEIGHT / chip_h;
        for (int y_i = 0 ; y_i < chip_y_num ; y_i++) {
          for (int x_i = 0 ; x_i < chip_x_num ; x_i++) {
            int    pos_x;
            int    pos_y;
            int    src_x;
            int    src_y;
            
            pos_x         = x_i * chip_w;
            pos_y         = y_i * chip_h;
            chip_id       = CHIP_ID_WINDOW_BACK; 
            // The top and bottom rows take corner chips at both ends and horizontal edges between
            // them; the middle rows take vertical edges at both ends and back chips inside.
            if ( y_i == 0 ) {
              if (x_i == 0) {
                chip_id       = CHIP_ID_WINDOW_CORNER_LT;
              } else if (x_i == (chip_x_num - 1)) {
                chip_id       = CHIP_ID_WINDOW_CORNER_RT;
              } else {
                chip_id       = CHIP_ID_WINDOW_H;
              }
            } else if (y_i == (chip_y_num - 1)){
              if (x_i == 0) {
                chip_id       = CHIP_ID_WINDOW_CORNER_LB;
              } else if (x_i == (chip_x_num - 1)) {
                chip_id       = CHIP_ID_WINDOW_CORNER_RB;
              } else {
                chip_id       = CHIP_ID_WINDOW_H;
              }
            } else {
              if ((x_i == 0) || (x_i == (chip_x_num - 1))) {
                chip_id       = CHIP_ID_WINDOW_V;
              } else {
                chip_id       = CHIP_ID_WINDOW_BACK;
              }
            }
            // For example, the top-left corner chip 6 is read from source (48, 0).
            src_x         = (chip_id % 8) * chip_w;
            src_y         = (chip_id / 8) * chip_h;
            g_bg.drawImage(_image_parts, pos_x, pos_y, pos_x + chip_w, pos_y + chip_h, src_x, src_y, src_x + chip_w, src_y + chip_h, this);
          }
        }
        g_bg.dispose();
        
        _sprite_playing_sign      = new Sprite(IMAGE_UV_PLAY_SIGN_1);
        // The sign sits at x 232, y 24, to the right of the buttons.
        _sprite_playing_sign._pos.x = SCREEN_WIDTH - 24;
        _sprite_playing_sign._pos.y = 24;
        
        _sprite_buttons = new Sprite[BUTTONS_NUM];
        _sprite_buttons[BUTTON_PLAY] = new Sprite(IMAGE_UV_PLAY_OFF);
        // The stop button starts lit, matching the stopped look that STATE_AUDIO_STOP_INIT also
        // sets.
        _sprite_buttons[BUTTON_STOP] = new Sprite(IMAGE_UV_STOP_ON);
        for (bt_i = 0 ; bt_i < BUTTONS_NUM ; bt_i++) {
          _sprite_buttons[bt_i]._pos.x = BUTTONS_POS[bt_i].x;
          _sprite_buttons[bt_i]._pos.y = BUTTONS_POS[bt_i].y;
        }
        
        _is_request_ok = true;
        _is_launch     = true;
        _next_state    = STATE_REQUEST_WAIT;
        break;
      case STATE_REQUEST_WAIT:
        String param_data;
        // STATE_REQUEST_WAIT polls the page parameter on each tick; with no "data" parameter it
        // stays here until a request method is called from outside.
        param_data = getParameter("data");
        if (param_data != null) {
          requestPlayAudio(getParameter("artist_name"), getParameter("audio_name"), param_data);
        }
        break;
      case STATE_AUDIO_LOAD_INIT:
        _sprite_buttons[BUTTON_PLAY]._uv_id = IMAGE_UV_PLAY_OFF;
        _sprite_buttons[BUTTON_STOP]._uv_id = IMAGE_UV_STOP_ON;
        _next_state = STATE_AUDIO_LOAD;
        break;
      // The previous clip is stopped and released before the next one is loaded, so only one clip
      // is held at a time.
      case STATE_AUDIO_LOAD:
        if ( _audio_clip != null ) {
          _audio_clip.stop();
          _audio_clip = null;
        }
        System.gc();
        // The path is resolved from the class loader root; a missing resource leaves the clip null
        // and moves to STATE_AUDIO_LOAD_NG.
        url              = getClass().getClassLoader().getResource( _audio_path );
        if ( url != null ) {
          _audio_clip     = getAudioClip(url);
          // The clip is stopped right after loading, so it starts only from loop in
          // STATE_AUDIO_PLAY_INIT.
          _audio_clip.stop();
          _next_state      = STATE_AUDIO_PLAY_INIT;
        } else {
          _next_state      = STATE_AUDIO_LOAD_NG;
        }
        break;
      // This state waits for a new request; a replay click leads to STATE_AUDIO_STOP_INIT, because
      // STATE_AUDIO_LOAD left the clip null.
      case STATE_AUDIO_LOAD_NG:
        break;
      case STATE_AUDIO_PLAY_INIT:
        if ( _audio_clip != null ) {
          // Looping restarts the clip, so a replay click while it plays starts it over.
          _audio_clip.loop();
          if (( _artist_name != null) && (_audio_name != null)) {
            // For example, artist "A" and title "B" give "A - [B]"; if either is null, a single
            // space is scrolled.
            _scroll_str = new StringBuffer( _artist_name ).append(" - [").append( _audio_name ).append("]").toString() ;
          } else {
            _scroll_str = " ";
          }
          _scroll_pos_x = TEXT_AREA.x;
          _next_state   = STATE_AUDIO_PLAY;
        } else {
          _next_state      = STATE_AUDIO_STOP_INIT;
        }
        // These are set even when the clip is null; in that case STATE_AUDIO_STOP_INIT switches
        // them back on the next tick.
        _sprite_buttons[BUTTON_PLAY]._uv_id = IMAGE_UV_PLAY_ON;
        _sprite_buttons[BUTTON_STOP]._uv_id = IMAGE_UV_STOP_OFF;
        break;
      case STATE_AUDIO_PLAY:
        _next_state = STATE_SCROLL_WAIT;
        break;
      case STATE_AUDIO_STOP_INIT:
        if (_audio_clip != null) {
          _audio_clip.stop();
        }
        _sprite_buttons[BUTTON_PLAY]._uv_id = IMAGE_UV_PLAY_OFF;
        _sprite_buttons[BUTTON_STOP]._uv_id = IMAGE_UV_STOP_ON;
        _next_state = STATE_AUDIO_STOP;
        break;
      case STATE_SCROLL_WAIT:
        // wait a few frames before scrolling the title
        if (_state_counter > 10) {
          _next_state = STATE_SCROLL;
        }
        break;
      case STATE_SCROLL:
        int str_width;
        _scroll_pos_x += _scroll_v_x;
        str_width = _g.getFontMetrics(FONT).stringWidth( _scroll_str );
        // The text wraps once it is fully past the left edge; with a width of 100, a position
        // below 8 - 100 = -92 resets to 8 + 240 = 248, just right of the text area.
        if ( _scroll_pos_x < (TEXT_AREA.x - str_width) ) {
          _scroll_pos_x = TEXT_AREA.x + TEXT_AREA.width;
        }
        break;
      case STATE_AUDIO_STOP:
        break;
    }
    
    if (_is_launch) {
      if ( isAudioPlaying() ) {
        // While playing, the sign shows image 1 for ticks 0 to 4 and image 2 for ticks 5 to 9 of
        // each ten; otherwise it stays on image 2.
        _sprite_playing_sign._uv_id = ((_state_counter % 10) < 5)? IMAGE_UV_PLAY_SIGN_1: IMAGE_UV_PLAY_SIGN_2;
      } else {
        _sprite_playing_sign._uv_id = IMAGE_UV_PLAY_SIGN_2;
      }
    }
    
    _state_counter++;
  }

  private void drawString(String str, int x, int y) {
    FontMetrics fm;
    int diff_y;
    fm      = _g.getFontMetrics();
    // Height minus descent is ascent plus leading, so this turns the top-left y it receives into a
    // baseline.
    diff_y  = fm.getHeight() - fm.getDescent();
    // The clip limits scrolled text to TEXT_AREA, and the full screen clip is restored for later
    // drawing.
    _g.setClip(TEXT_AREA.x, TEXT_AREA.y, TEXT_AREA.width, TEXT_AREA.height);
    _g.drawString(str, x, y+ diff_y);
    _g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
  }
  
  private void drawUvImage(int uv_id, int x, int y) {
    int start_index;
    int src_x;
    int src_y;
    int w;
    int h;
    start_index = uv_id * 4;
    src_x = IMAGE_UV[start_index + 0];
    src_y = IMAGE_UV[start_index + 1];
    w     = IMAGE_UV[start_index + 2];
    h     = IMAGE_UV[start_index + 3];
    // The source rectangle is copied unscaled to (x, y).
    _g.drawImage(_image_parts, x, y, x + w, y + h, src_x, src_y, src_x + w, src_y + h, this);
  }
  
  private void drawSprite(Sprite sprite) {
    if (sprite._is_display)
      drawUvImage(sprite._uv_id, sprite._pos.x, sprite._pos.y);
  }
  
  /**
   * Launching, loading, load-failure and playing states draw a text line; the stopped and waiting
   * states draw none.
   */
  private void paintOffScreen() {
    
    _g.setColor(Color.BLACK);
    if (_is_launch) {
      _g.drawImage(_bg_image, 0, 0, this);
    } else {
      _g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }
    
    _g.setColor(Color.WHITE);
    if (_is_launch) {
      for(int bt_i = 0 ; bt_i < BUTTONS_NUM ; bt_i++) {
        drawSprite(_sprite_buttons[bt_i]);
      }
      drawSprite(_sprite_playing_sign);
    }
    _g.setFont(FONT);
    switch (_state) {
      case STATE_LAUNCH_INIT:
      case STATE_LAUNCH:
        _g.setColor(Color.WHITE);
        drawString("きどうちゅう。", TEXT_AREA.x, TEXT_AREA.y);
        break;
      case STATE_AUDIO_LOAD_INIT:
      case STATE_AUDIO_LOAD:
        _g.setColor(Color.WHITE);
        drawString("ファイルをよみこんでいます。", TEXT_AREA.x, TEXT_AREA.y);
        break;
      case STATE_AUDIO_LOAD_NG:
        _g.setColor(Color.WHITE);
        drawString("ファイルがみつかりません。", TEXT_AREA.x, TEXT_AREA.y);
        break;
      case STATE_AUDIO_PLAY:
      case STATE_SCROLL_WAIT:
      case STATE_SCROLL:
        _g.setColor(Color.WHITE);
        drawString(_scroll_str, _scroll_pos_x , TEXT_AREA.y);
        break;
    }
  }
  private              void startThread() {
    // A thread is started only when none is running, so repeated start calls do not create a
    // second loop.
    if ( _thread_main  == null ) {
      dbgPrint("thread start.", PRINT_LEVEL_INFO);
      _thread_main = new Thread(this);
      _thread_main.start();
    }
  }
  private              int         getCollisionId(Rectangle[] collisionAreas, int x, int y) {
    for(int area_i = 0; area_i < collisionAreas.length; ++area_i) {
      if (collisionAreas[area_i].contains(x, y)){
        return area_i;
      }
    }
    return -1;
  }
  
  private boolean isAudioPlaying() {
    
    // Playback counts from STATE_AUDIO_PLAY through the scroll states; the blink and the title
    // drawing both follow this set.
    if ((_state == STATE_AUDIO_PLAY) || (_state == STATE_SCROLL_WAIT) || (_state == STATE_SCROLL)) {
      return true;
    }
    return false;
  }

  // コマンド
  public synchronized void requestPlayAudio(String artist_name, String audio_name, String path){
    // Requests are ignored until launch sets _is_request_ok; on each request, the fields are
    // replaced and the load begins on the next tick.
    dbgPrint(new StringBuffer("requestPlayAudio:").append(artist_name).append(", ").append(audio_name).append(", ").append(path).toString(), PRINT_LEVEL_INFO);
    if ( _is_request_ok) {
      _artist_name    = artist_name;
      _audio_name     = audio_name;
      _audio_path     = path;
      _next_state     = STATE_AUDIO_LOAD_INIT;
    }
  }
  public synchronized void requestStopAudio() {
    dbgPrint("requestStopAudio", PRINT_LEVEL_VERBOSE);
    if ( _is_request_ok) {
      // A stop request queued in the same tick as another request overrides it, because the last
      // write to _next_state wins.
      _next_state = STATE_AUDIO_STOP_INIT;
    }
  }
  public synchronized void requestRePlayAudio() {
    dbgPrint("requestRePlayAudio", PRINT_LEVEL_VERBOSE);
    if ( _is_request_ok) {
      // Replay skips loading and reuses the clip that is already held.
      _next_state = STATE_AUDIO_PLAY_INIT;
    }
  }
  
  public static String getVersion() {
    // This is the running JVM's java.version property, used for the string comparison with
    // JAVA_VERSION.
    return System.getProperty("java.version");
  }
 
  public static String getAppJavaVersion() {
    return JAVA_VERSION;
  }
  
}

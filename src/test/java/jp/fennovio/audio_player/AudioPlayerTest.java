/*
 * Runs the applet as a browser would, but with no browser. Each test fills _params, and start()
 * places the applet in a Frame with a proxy stub and then calls init and start. The test then
 * watches the captured System.out, the clip calls recorded in _calls, the pixels from paint() and
 * the cursor. One InvocationHandler, _host, acts as stub, context and clip, and tells them apart
 * by method name and proxy type. waitForLog reads the log forward through _log_pos, so consecutive
 * waits must name transitions in the order they occur, whereas assertLogOrder always scans from
 * the start.
 */
package jp.fennovio.audio_player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs the applet as its host does: in a Frame, with a stub whose parameters come from the test and
 * a context whose audio clips record the calls made on them. The applet is observed through its log,
 * the clip's calls, what paint draws, and its cursor.
 */
public class AudioPlayerTest {
  /**
   * Upper bound for each polling wait; a wait that runs past it fails the test and prints the log
   * so far.
   */
  private static final long DEADLINE_MS = 10000;
  private static final String SAMPLE    = "data/audio/sample.wav";

  private final Map<String, String>    _params = new HashMap<String, String>();
  /**
   * Names of calls to getAudioClip and to any returned clip, in order. Tests compare the whole
   * list, so one extra call anywhere fails them.
   */
  private final List<String>           _calls  = Collections.synchronizedList(new ArrayList<String>());
  private final ByteArrayOutputStream  _log    = new ByteArrayOutputStream();
  private       PrintStream            _out;
  private       Frame                  _frame;
  private       AudioPlayer            _applet;
  // where the next waitForLog starts looking, just past what the last one found
  private       int                    _log_pos;

  @Before
  public void setUp() {
    _out = System.out;
    // Autoflush pushes each println into _log at once, and tearDown restores the real stream so
    // later test classes don't print into this buffer.
    System.setOut(new PrintStream(_log, true));
  }

  @After
  public void tearDown() {
    // Only tests that reached start() have an applet and a frame to release.
    if (_applet != null) {
      _applet.stop();
      _frame.dispose();
    }
    System.setOut(_out);
  }

  //===============================================
  // the host
  //===============================================
  private final InvocationHandler _host = new InvocationHandler() {
    // getParameter reads _params, so an absent key gives null. getAppletContext returns a fresh
    // context proxy on each call, and getAudioClip and every call on a clip are recorded by name.
    public Object invoke(Object proxy, Method method, Object[] args) {
      String name = method.getName();
      if (name.equals("getParameter")) {
        return _params.get(args[0]);
      } else if (name.equals("getAppletContext")) {
        // Passing this routes the context's own calls back into this same handler.
        return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {AppletContext.class}, this);
      } else if (name.equals("getAudioClip")) {
        _calls.add(name);
        return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {AudioClip.class}, this);
      } else if (proxy instanceof AudioClip) {
        _calls.add(name);
      }
      // A proxy method with a primitive boolean result cannot return null, because unboxing it
      // would throw NullPointerException, so boolean methods such as isActive answer true and all
      // others answer null.
      return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
    }
  };

  /**
   * The stub is set before anything else so every later call can reach _params, and init and start
   * are called by hand because a Frame never calls them.
   */
  private void start() {
    _applet = new AudioPlayer();
    _applet.setStub((AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {AppletStub.class}, _host));
    _frame = new Frame();
    _frame.add(_applet);
    _frame.setSize(256, 80);
    _frame.setVisible(true);
    _applet.init();
    _applet.start();
  }

  private void startPlaying() {
    _params.put("data", SAMPLE);
    _params.put("artist_name", "a");
    _params.put("audio_name", "t");
    start();
    waitForLog("state change:517->520");
  }

  //===============================================
  // what the applet shows
  //===============================================
  private String log() {
    return _log.toString();
  }

  /**
   * Moves _log_pos past each match, so waiting twice for the same string needs a second
   * occurrence. In the replay test, for example, the second wait for 516->517 can only succeed on
   * the replay, not on the first play.
   */
  private void waitForLog(String str) {
    long end = System.currentTimeMillis() + DEADLINE_MS;
    int  found;
    while ((found = log().indexOf(str, _log_pos)) < 0) {
      if (System.currentTimeMillis() > end) {
        fail("no \"" + str + "\" in the log:\n" + log());
      }
      Thread.yield();
    }
    _log_pos = found + str.length();
  }

  /**
   * Each string is searched for from where the previous match began, starting at the beginning of
   * the log regardless of _log_pos.
   */
  private void assertLogOrder(String... strs) {
    int pos = 0;
    for (String str : strs) {
      pos = log().indexOf(str, pos);
      assertTrue("no \"" + str + "\" in order in the log:\n" + log(), pos >= 0);
    }
  }

  // paints on the event thread, as the host does, so that no paint of its own runs at the same time
  private BufferedImage paint() {
    // Height 48 covers rows 8 to 23 that hasText scans, and also the y 30 row the mouse tests
    // click on.
    final BufferedImage image = new BufferedImage(256, 48, BufferedImage.TYPE_INT_RGB);
    try {
      EventQueue.invokeAndWait(new Runnable() {
        public void run() {
          Graphics g = image.getGraphics();
          _applet.paint(g);
          g.dispose();
        }
      });
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    return image;
  }

  // whether the text area holds white text between from_x and to_x
  private boolean hasText(int from_x, int to_x) {
    BufferedImage image = paint();
    for (int y = 8; y < 24; y++) {
      for (int x = from_x; x < to_x; x++) {
        // Only the blue channel is read: a value above 0xc0 counts as white text, so the 0x80 grey
        // of the placeholder does not.
        if ((image.getRGB(x, y) & 0xff) > 0xc0) {
          return true;
        }
      }
    }
    return false;
  }

  private void waitForText(int from_x, int to_x) {
    long end = System.currentTimeMillis() + DEADLINE_MS;
    while (!hasText(from_x, to_x)) {
      if (System.currentTimeMillis() > end) {
        fail("no text between x " + from_x + " and " + to_x + "; log:\n" + log());
      }
      Thread.yield();
    }
  }

  private void mouse(int id, int x, int y) {
    // The event goes straight to the applet with a click count of 1 and no modifiers, and its
    // coordinates are in the applet's own space.
    _applet.dispatchEvent(new MouseEvent(_applet, id, System.currentTimeMillis(), 0, x, y, 1, false));
  }

  private boolean isWorkerRunning() {
    // Counts any thread whose stack has AudioPlayer.run. The class name must match exactly, so a
    // run method in a nested class would not count.
    for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
      for (StackTraceElement frame : stack) {
        if (frame.getClassName().equals(AudioPlayer.class.getName()) && frame.getMethodName().equals("run")) {
          return true;
        }
      }
    }
    return false;
  }

  //===============================================
  // what the applet does
  //===============================================
  @Test
  public void launchBuildsTheWindowFromTheSheetAndWaitsForARequest() {
    start();
    // The wait covers the last launch step, because assertLogOrder checks the earlier lines
    // without waiting for them.
    waitForLog("state change:257->512");
    assertLogOrder("init java version:", "thread start.", "state change:-1->256", "state change:256->257");
    // the frame's chips come from the sheet, a flat grey placeholder, not the black of before launch
    assertEquals(0x808080, paint().getRGB(0, 0) & 0xffffff);
  }

  @Test
  public void playsTheClipOfThePageAndScrollsItsNamesAround() {
    startPlaying();
    assertLogOrder("requestPlayAudio:a, t, " + SAMPLE, "state change:512->513", "state change:513->514",
        "state change:514->516", "state change:516->517");
    // Exactly one fetch, and the clip is stopped before it loops.
    assertEquals(Arrays.asList("getAudioClip", "stop", "loop"), _calls);
    assertTrue(hasText(8, 48));
    // The search continues past where startPlaying found 517->520, so it needs the later 520->521.
    waitForLog("state change:520->521");
    // "a - [t]" leaves the text area on the left and comes back in at its right end
    waitForText(200, 248);
  }

  @Test
  public void missingClipSaysSoAndPlaysNothing() {
    _params.put("data", "data/audio/none.wav");
    start();
    waitForLog("state change:514->515");
    // An empty list means the context was never even asked for the clip of a file that doesn't
    // exist.
    assertTrue(_calls.isEmpty());
    waitForText(8, 248);
  }

  @Test
  public void stopButtonStopsTheClipAndClearsTheText() {
    startPlaying();
    // x 30 is the stop button and x 10 the play button, both at y 30.
    mouse(MouseEvent.MOUSE_CLICKED, 30, 30);
    waitForLog("state change:518->519");
    assertEquals(Arrays.asList("getAudioClip", "stop", "loop", "stop"), _calls);
    assertFalse(hasText(8, 248));
  }

  @Test
  public void playButtonReplaysTheClipWithoutLoadingItAgain() {
    startPlaying();
    mouse(MouseEvent.MOUSE_CLICKED, 30, 30);
    waitForLog("state change:518->519");
    mouse(MouseEvent.MOUSE_CLICKED, 10, 30);
    // _log_pos now lies past the first play, so only the replay's 516->517 matches.
    waitForLog("state change:516->517");
    assertEquals(Arrays.asList("getAudioClip", "stop", "loop", "stop", "loop"), _calls);
  }

  @Test
  public void cursorIsAHandOverTheButtonsOnly() {
    start();
    mouse(MouseEvent.MOUSE_MOVED, 10, 30);
    assertEquals(Cursor.HAND_CURSOR, _applet.getCursor().getType());
    mouse(MouseEvent.MOUSE_MOVED, 100, 10);
    assertEquals(Cursor.DEFAULT_CURSOR, _applet.getCursor().getType());
    // (39, 39) still shows a hand, so the button area reaches at least that far, while (100, 10)
    // lies outside it.
    mouse(MouseEvent.MOUSE_MOVED, 39, 39);
    assertEquals(Cursor.HAND_CURSOR, _applet.getCursor().getType());
  }

  @Test
  public void pageScriptPlaysStopsAndReplaysWithoutADataParameter() {
    start();
    waitForLog("state change:257->512");
    _applet.requestPlayAudio("a", "t", SAMPLE);
    waitForLog("state change:516->517");
    _applet.requestStopAudio();
    waitForLog("state change:518->519");
    _applet.requestRePlayAudio();
    waitForLog("state change:516->517");
    assertLogOrder("state change:257->512", "requestPlayAudio:a, t, " + SAMPLE, "state change:512->513");
    assertEquals(Arrays.asList("getAudioClip", "stop", "loop", "stop", "loop"), _calls);
  }

  @Test
  public void olderRuntimeSetsUpNothing() {
    String version = System.getProperty("java.version");
    // The property changes only around start() and is restored in finally, so a failure can't
    // leave later tests seeing 1.3.0.
    System.setProperty("java.version", "1.3.0");
    try {
      start();
      assertEquals("1.3.0", AudioPlayer.getVersion());
    } finally {
      System.setProperty("java.version", version);
    }
    assertEquals("1.3.1", AudioPlayer.getAppJavaVersion());
    assertTrue(log().contains("version error. need version is 1.3.1"));
    // The missing thread line shows that launch went no further than the version check.
    assertFalse(log().contains("thread start."));
  }

  @Test
  public void hostStopEndsTheWorkerAndStopsTheClip() {
    startPlaying();
    assertTrue(isWorkerRunning());
    _applet.stop();
    // These checks run without waiting, so both the log line and the clip's stop must happen
    // within the call to stop().
    assertTrue(log().contains("terminate"));
    assertEquals("stop", _calls.get(_calls.size() - 1));
    long end = System.currentTimeMillis() + DEADLINE_MS;
    while (isWorkerRunning()) {
      assertTrue("the worker thread still runs", System.currentTimeMillis() < end);
      Thread.yield();
    }
    // back on the page, the host starts it again: it launches anew and plays the page's clip
    _applet.start();
    waitForLog("state change:517->520");
    // The second getAudioClip shows that the relaunch fetches the clip again.
    assertEquals(Arrays.asList("getAudioClip", "stop", "loop", "stop", "getAudioClip", "stop", "loop"), _calls);
    assertTrue(hasText(8, 48));
    // and so it does when it starts again before the old worker has seen the stop
    _applet.stop();
    // With no wait between them, start follows stop at once.
    _applet.start();
    waitForLog("state change:517->520");
  }

  //===============================================
  // the rules underneath
  //===============================================
  @Test
  public void requestsAreIgnoredUntilLaunchIsDone() {
    start();
    // The requests arrive after 256 but before 512 is logged, and none of them reaches the context
    // or a clip.
    waitForLog("state change:-1->256");
    _applet.requestStopAudio();
    _applet.requestRePlayAudio();
    _applet.requestPlayAudio("a", "t", SAMPLE);
    waitForLog("state change:257->512");
    assertTrue(_calls.isEmpty());
  }

  @Test
  public void playButtonWithNoClipFallsBackToTheStoppedLook() {
    start();
    waitForLog("state change:257->512");
    mouse(MouseEvent.MOUSE_CLICKED, 10, 30);
    waitForLog("state change:518->519");
    // Play with nothing loaded goes from 512 to 516 and then straight to 518, never through 517.
    assertLogOrder("state change:512->516", "state change:516->518");
    assertTrue(_calls.isEmpty());
  }

  @Test
  public void missingNameScrollsASpace() {
    _params.put("data", SAMPLE);
    _params.put("artist_name", "a");
    start();
    waitForLog("state change:517->520");
    // With no audio_name parameter, no white pixel appears anywhere in the text area.
    assertFalse(hasText(8, 248));
  }
}

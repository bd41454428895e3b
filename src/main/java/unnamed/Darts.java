package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts: it shows a loading gauge while DartsCanvas loads its five
 * images, then hands the screen to the canvas.
 */
public class Darts extends MIDlet
{
  private DartsCanvas canvas;

  public void startApp()
  {
    // startApp runs again after pauseApp; the canvas already exists, so it resumes rather than
    // reloading.
    if (canvas != null)
    {
      canvas.resumeAnimation();
      return;
    }
    // Maximum 5 gives one gauge step for each of the five images DartsCanvas loads.
    Gauge gauge = new Gauge("Loading...", false, 5, 0);
    Form loading = new Form("Darts");
    loading.append(gauge);
    Display.getDisplay(this).setCurrent(loading);
    canvas = new DartsCanvas(this, gauge);
    canvas.setFullScreenMode(true);
    Display.getDisplay(this).setCurrent(canvas);
  }

  public void pauseApp()
  {
    canvas.pauseAnimation();
  }

  public void destroyApp(boolean unconditional)
  {
    canvas.stopAnimation();
  }

  public void exitApp()
  {
    destroyApp(true);
    notifyDestroyed();
  }
}

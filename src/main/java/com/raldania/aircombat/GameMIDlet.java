package com.raldania.aircombat;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameView;

public class GameMIDlet extends MIDlet implements Runnable {
private GameView canvas;
private Thread gameThread;
public boolean running;

public GameMIDlet() {
this.canvas = new GameView(this);
Display.getDisplay(this).setCurrent(canvas);
this.gameThread = new Thread(this);
this.gameThread.start();
}

public void startApp() {
if (canvas == null){

} else {
((Canvas)canvas).repaint();
((Canvas)canvas).serviceRepaints();
}
}

public void pauseApp() {
if (canvas == null){
} else {
// Only states 1 and 22 are moved to the paused state 28.
if (canvas.state == 1 || canvas.state == 22) {
canvas.sound.stop();
// Pause timer grows with the number of stages; e.g. 4 stages and rowHeight 10 give (1+4)*(10+7) =
// 85.
canvas.pauseTimer = (1 + canvas.level.stages.length) * (canvas.level.rowHeight + 7);
canvas.state = 28;
}
((Canvas)canvas).repaint();
((Canvas)canvas).serviceRepaints();
}
}

public void destroyApp(boolean unconditional) {}

public void run() {
running = true;
// Busy loop with no sleep; tick() alone sets the pace, and clearing running ends the loop and
// destroys the MIDlet.
while (true) {
if(running){
canvas.tick();
}else{
break;
}
}
this.notifyDestroyed();
}

}

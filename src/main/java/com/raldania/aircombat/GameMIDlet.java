package com.raldania.aircombat;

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
if (canvas != null) {
canvas.repaint();
canvas.serviceRepaints();
}
}

public void pauseApp() {
if (canvas != null) {
// Only states 1 and 22 are moved to the paused state 28.
if (canvas.gameState == 1 || canvas.gameState == 22) {
canvas.renderer.soundPlayer.stop();
// The popup grows with the number of pause items; e.g. 4 items and a font height of 10 give
// (1+4)*(10+7) = 85.
canvas.popupHeight = (1 + canvas.renderer.menuItems.length) * (canvas.renderer.ateamFontHeight + 7);
canvas.gameState = 28;
}
canvas.repaint();
canvas.serviceRepaints();
}
}

public void destroyApp(boolean unconditional) {
// The host destroys the MIDlet itself, so the game loop ends without notifying it again.
gameThread = null;
running = false;
}

public void run() {
running = true;
// Busy loop with no sleep; tick() alone sets the pace, and clearing running ends the loop and,
// unless the host has already destroyed it, destroys the MIDlet.
while (running) {
canvas.tick();
}
if (gameThread != null) this.notifyDestroyed();
}

}

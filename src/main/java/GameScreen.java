import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Callbacks for one screen, each keyed by a numeric state id. The same id can mean different
 * things in different callbacks, so match on the method as well as the number.
 */
public final class GameScreen {
	private GameCore game;
	private DCApe owner;

	private int timeLeft = 5000;

	private String[] lines;
	private boolean skipNextKey;
	private Form overlay;
	private int overlayTimer;

	private Dialog popup;

	private boolean panelOnExit;
	private Scene font; 
	private Scene textFont; 
	// Secret key sequence; entering it on the main menu unlocks all levels
	private static final int[] comboKeys = { 50, 50, 54, 50, 54, 50, 55, 50, 54, 50 };
	private boolean comboDone;
	private int[] keyHistory;
	private int historyIndex;

	private String label;

	private Form sceneLayer;
	private int savedIndex;

	private GameListener panel;
	private boolean alternateMode;
	
	private boolean active;
	private boolean activeFlag;

	private static int elapsedTotal;
	public static boolean initialized;
	private int lastMusic;
	private boolean ignoreNextInput;

	public GameScreen(DCApe owner, Scene scene, Scene left, Scene right) {
		this.lastMusic = -1;
		this.savedIndex = -1;
		this.alternateMode = false;
		this.owner = owner;
		this.game = new GameCore();
		this.textFont = scene;
		GameCore.setScreen(scene, left, right, this.font);
		Form.init(scene, left, right);
		this.panel = Device.createListener();
		this.alternateMode = this.panel.getState() == 4;
		String property = Device.getProperty(11);
		int n = 0;
		if (property != null) {
			// The property is read as a count of seconds and scaled by 1000. A missing property
			// leaves 0, and non-numeric text throws NumberFormatException.
			n = Integer.parseInt(property) * 1000;
		}
		this.game.setListener(this.panel, this.alternateMode, n);
		try {
			// Proportional, plain, small system font. If the Scene constructor throws IOException,
			// font stays null.
			this.font = new Scene(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
		} catch (IOException ex) {
		}
		GameCore.loadProgress();
		// -1 matches no music, so the first updateMusic call always starts its music.
		this.lastMusic = -1;
	}

	/**
	 * Both effects are one-shot. The next handleKey in state 30 returns 22 without ticking the
	 * game, and the next updateMusic starts its music again.
	 */
	public final void markPaused() {
		this.skipNextKey = true;
		this.lastMusic = -1;
	}

	/**
	 * n2 is the elapsed amount that counts down timeLeft and overlayTimer. Returns 0 when the call
	 * is swallowed, -1 when nothing was decided, and otherwise -2, -3 or a state id.
	 */
	public final int handleKey(final int n, int n2) {
		// States 10 and 4 get their key mode from onKeyEvent instead.
		if (n != 10 && n != 4) {
			this.updateMusic(n);
		}
		if (n != 30 || GameCore.gameState != 0) {
			AudioManager.stopPlayback();
		}
		// The ignore flag is checked before skipNextKey, so a swallowed call leaves skipNextKey
		// pending for the next call.
		if (this.ignoreNextInput) {
			this.ignoreNextInput = false;
			return 0;
		}
		if (this.skipNextKey) {
			this.skipNextKey = false;
			if (n == 30) {
				return 22;
			}
		}
		final GameScreen gameScreen;
		switch (n) {
			case 22: {
				if (popup.isClosed()) {
					return -2;
				}
				popup.animate(n2);
				break;
			}
			case 23: {
				// timeLeft starts at 5000. Because the test is strict, zeroing it in onInputEvent
				// ends the state only on the next call with a positive n2.
				this.timeLeft -= n2;
				if (this.timeLeft < 0) {
					return -2;
				}
				break;
			}
			case 27:
			case 28:
			case 29:
			case 32:
			case 33:
				final int n3;
				if ((n3 = this.panel.handleInput(n2)) != 0) {
					// Any nonzero panel result ends the state, and alternateMode records whether
					// that result was 4.
					this.alternateMode = (n3 == 4);
					if (n == 29) {
						return -3;
					}
					return -2;
				}
				break;
			case 30: {
				final int n4;
				if ((n4 = this.game.tick(n2)) == 1) {
					return 22;
				}
				if (n4 == 3) {
					if (GameCore.campaignMode) {
						GameCore.gameState = 0;
						GameCore.playerState = 0;
						return 25;
					}
					GameCore.needsRedraw = false;
					return 26;
				}
				else if (n4 == 2) {
					// Once findUnlockedLevel reaches 10, currentPack advances and selectedLevel is
					// recomputed. Values of 2 or more are set back to 1.
					if ((GameCore.selectedLevel = GameCore.findUnlockedLevel()) >= 10) {
						GameCore.currentPack++;
						GameCore.selectedLevel = GameCore.findUnlockedLevel();
						if (GameCore.currentPack >= 2) {
							GameCore.currentPack = 1;
						}
					}
					return 24;
				}
				break;
			}
		}
		// overlayTimer is only set when the key combo succeeds. The overlay is closed and dropped
		// once the timer runs out.
		if (this.overlayTimer > 0) {
			this.overlayTimer -= n2;
			if (this.overlayTimer <= 0) {
				gameScreen = this;
				if (gameScreen.overlay != null) {
					gameScreen.overlay.close();
					gameScreen.overlay = null;
				}
			}
		}
		// paintScene clears backdropPainted and drawBackground sets it, so time only accumulates
		// after a paint that drew the background.
		if (this.activeFlag && this.active && GameCore.backdropPainted && GameCore.musicEnabled) {
			GameCore.tickAccumulator += n2;
			// Keeps the remainder in 1..33 when it starts positive. For example, 70 becomes 37 and
			// then 4.
			while (GameCore.tickAccumulator > 33) {
				GameCore.tickAccumulator -= 33;
			}
			elapsedTotal += n2;
			GameCore.totalTime += n2;
		}
		return -1;
	}

	public final void paintScene(final int n, final Graphics graphics) {
		GameCore.backdropPainted = false;
		switch (n) {
			case 38: {
				return;
			}
			case 30: {
				GameCore.render(graphics, n);
				return;
			}
			case 27:
			case 28:
			case 29:
			case 32:
			case 33: {
				this.drawBackground(graphics, n, 0);
				this.panel.paint(graphics);
			}
			case 34:
			case 35:
			case 36: {
				return;
			}
			case 23: {
				final Graphics graphics2;
				final GameScreen gameScreen;
				(graphics2 = graphics).setColor(16777215);
				graphics2.fillRect(0, 0, Device.getWidth(), Device.getHeight());
				gameScreen = this;
				// Centres the block vertically, with each line lineHeight+1 below the previous
				// one. With height 320, 4 lines and line height 20, the lines land at 120, 141,
				// 162 and 183. Anchor 17 is HCENTER|TOP. lines must already be set by activate(4,
				// 0).
				final int n2 = gameScreen.textFont.getHeight();
				for (int i = 0; i < gameScreen.lines.length; ++i) {
					gameScreen.textFont.drawString(graphics2, gameScreen.lines[i], Device.getWidth() >> 1, (Device.getHeight() - gameScreen.lines.length * n2 >> 1) + i * (n2 + 1), 17);
				}
				return;
			}
			case 22: {
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, Device.getWidth(), Device.getHeight());
				popup.draw(graphics, Device.getWidth() >> 1, Device.getHeight() >> 1);
			}
			case 31:
			case 37: {
				return;
			}
			default: {
				return;
			}
		}
	}

	public final void onKeyEvent(final int n, final int n2, final Form sceneLayer) {
		switch (n2) {
			case 30: {
				if (GameCore.campaignMode && n == 54) {
					GameCore.startCampaign();
				}
				break;
			}
			case 0: {
				initialized = true;
				break;
			}
			case 2: {
				if (n == 0) {
					GameCore.musicEnabled = true;
				}
				if (n == 10) {
					GameCore.musicEnabled = false;
				}
				break;
			}
		}
		if (n2 == 10 || n2 == 4) {
			this.updateMusic(n2);
		}
		this.sceneLayer = sceneLayer;
	}

	public final void onInputEvent(final int n, final int n2, final int n3) {
		final int keyCode = Device.getKeyCode(n2);
		final boolean b = (n3 == 0 && keyCode == Canvas.KEY_NUM5) || (n3 == 3 && Device.getKeyAction(n2) == 0);
		switch (n) {
			case 22: {
				if (b) {
					popup.setSelection(popup.getSelection() - 1);
				}
			}
			case 23: {
				// Case 22 falls through into this case, so the n == 23 check limits the timer
				// reset to state 23.
				if (n == 23 && b) {
					this.timeLeft = 0;
				}
			}
			case 42: {
				return;
			}
			case 0: {
				// The combo is only tracked for presses where n3 is 0, and only while device
				// property 16 exists.
				if (n3 != 0 || Device.getProperty(16) == null) {
					break;
				}
				if (this.keyHistory == null) {
					this.keyHistory = new int[comboKeys.length];
				}
				// Ring buffer of the last key codes, compared against the secret sequence
				this.keyHistory[this.historyIndex % comboKeys.length] = keyCode;
				// The buffer is compared oldest first, starting one past the slot just written.
				// With 10 keys and historyIndex 12, slot 2 is written, then slots 3..9, 0, 1, 2
				// are compared to comboKeys[0..9]. b2 records the first mismatch.
				boolean b2 = false;
				for (int i = 0; i < comboKeys.length; ++i) {
					if (!b2 && this.keyHistory[(this.historyIndex + i + 1) % comboKeys.length] != comboKeys[i]) {
						b2 = true;
					}
				}
				if (!b2) {
					this.comboDone = true;
					GameCore.openAllLevels();
					final GameScreen gameScreen = this;
					// The overlay is three quarters of the width and three quarters of the height
					// minus the bar, centred. With a 240x320 screen and a 20-pixel bar: size
					// 180x220 at (30, 50).
					final int n4 = Device.getWidth() - (Device.getWidth() >> 2);
					final int n5 = Device.getHeight() - (Device.getHeight() >> 2) - Device.getBarHeight();
					final int x = Device.getWidth() - n4 >> 1;
					final int y = Device.getHeight() - n5 >> 1;
					gameScreen.overlayTimer = 2000;
					gameScreen.overlay = new Form();
					gameScreen.overlay.addItem(1, 1, 3);
					gameScreen.overlay.addEntry(0, 1, Device.getText(20), null, -1);
					gameScreen.overlay.setCursor(1, 0);
					gameScreen.overlay.select(4);
					gameScreen.overlay.setBounds(x, y, n4, n5);
				}
				// The index advances after the comparison, so the next key overwrites the oldest
				// entry.
				++this.historyIndex;
				break;
			}
			case 8:
			case 27:
			case 28:
			case 29:
			case 32:
			case 33: {
				this.panel.handleKey(n2, n3);
				return;
			}
			case 24:
			case 25:
			case 26:
			case 30:
			case 31:
			case 34:
			case 35:
			case 36:
			case 37:
			case 38:
			case 65536: {
				GameCore.onKey(n2, n3);
				return;
			}
			default: {}
		}
	}

	public final boolean checkCondition(final int n) {
		switch (n) {
			case 61: {
				// The flag is consumed by reading, so it answers true at most once per clear.
				if (this.game.levelCleared) {
					this.game.levelCleared = false;
					return true;
				}
				return false;
			}
			// Game and player state are reset whatever the answer, which is true only outside
			// campaign mode.
			case 55: {
				GameCore.gameState = 0;
				GameCore.playerState = 0;
				if (!GameCore.campaignMode) {
					return true;
				}
				return false;
			}
			case 54: {
				return GameCore.campaignMode;
			}
			case 46: {
				return true;
			}
			case 52: {
				GameCore.currentPack = GameCore.findNewestPack();
				GameCore.selectedLevel = GameCore.findUnlockedLevel();
				return false;
			}
			case 48: {
				return this.panel.flag(3);
			}
			case 49: {
				return this.panel.flag(5);
			}
			case 45: {
				return this.panelOnExit;
			}
			case 47:
			case 50:
			case 53:
			case 56:
			case 57:
			case 58:
			case 59:
			case 60: {
				return false;
			}
			default: {
				return false;
			}
		}
	}

	public final void paintLayer(final int n, final Graphics graphics, final Form form) {
		this.drawBackground(graphics, n, form.offset);
		form.paint(graphics);
		// The combo overlay draws only on layer 0, on top of the form.
		if (n == 0 && this.overlay != null) {
			this.overlay.paint(graphics);
		}
	}

	/**
	 * Setting backdropPainted here is what lets handleKey count elapsed time.
	 */
	private static void drawBackground(final Graphics graphics, final int n, final int n2) {
		GameCore.backdropPainted = true;
		GameView.renderScreen(graphics, n, n2);
	}

	public final void onCommand(final int n) {
		switch (n) {
			case 46:
			case 50:
			case 5: {
				AudioManager.getInstance().muted = true;
				return;
			}
			default: {
				return;
			}
			case 27: {
				GameCore.resetGameState();
				return;
			}
			case 37: {
				GameCore.newGame();
				return;
			}
			case 29: {
				GameCore.resetProgress();
				return;
			}
			case 47:
			case 43:
			case 44:
			case 45:
			case 30:
			case 31: {
				GameCore.resetProgress();
				return;
			}
			case 42:
			case 28: {
				// Command 42 reads input flag 0 and command 28 reads flag 1.
				setSound(InputSource.readFlag((n == 42) ? 0 : 1) != 0);
				Device.playSound(262145, 1);
				return;
			}
			case 48: {
				setSound(true);
				return;
			}
			case 49: {
				setSound(false);
				return;
			}
			case 3: {
				GameCore.campaignMode = false;
				return;
			}
			case 4: {
				GameCore.campaignMode = true;
				return;
			}
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21: {
				// levelIndex and selectedLevel both receive the packed key before the level reloads.
				GameCore.levelIndex = GameCore.selectedLevel = GameCore.packLevelKey(GameCore.currentPack, InputSource.readIndex());
				GameCore.reloadLevel();
				return;
			}
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11: {
				GameView.paletteIndex = GameCore.currentPack = InputSource.readIndex();
				return;
			}
		}
	}

	public final String getLabel(final int n, int n2, final int n3) {
		if (n == 3) {
			if (n3 == 0 && this.alternateMode) {
				n2 = 18;
			}
		}
		else if (n == 0) {
			if (n3 == 0) {
				return this.panel.getTitle();
			}
			if (n3 == 13) {
				return null;
			}
			if (n3 == 6) {
				return null;
			}
			if (n3 == 7) {
				return null;
			}
		}
		else {
			if (n2 == -2 && ((n == 4 && n3 == 3) || (n == 10 && n3 == 3))) {
				return null;
			}
			if (n == 11 && n3 == 0 && GameCore.campaignMode) {
				return Device.getText(38);
			}
		}
		return Device.getText(n2);
	}

	public final void updateItem(final int n, final Form form, final int n2) {
		if (n2 == 0) {
		}
		else {
			if (n2 == 1) {
				switch (n) {
					case 7:
					case 8: {
						form.setLabelFonts(null, this.font, this.font);
					}
					default: {
						return;
					}
				}
			}
			else {
				if (n2 != 2) {
					return;
				}
				int n3;
				// Any nonzero sound state is normalised to 1 for the option.
				if ((n3 = Device.getSoundState()) == 0) {
					n3 = 0;
				}
				else {
					n3 = 1;
				}
				switch (n) {
					case 4: {
						form.setOption(0, n3);
						return;
					}
					case 10: {
						form.setOption(1, n3);
						return;
					}
					case 19: {
						form.setValue(GameCore.currentPack);
						form.setEnabled(true);
						return;
					}
					case 20: {
						form.setValue(GameCore.findUnlockedLevel());
						form.setEnabled(true);
						return;
					}
					default: {
						return;
					}
				}
			}
		}
	}

	public final boolean isAllowedKey(final int n) {
		return n != 8 && n != 9;
	}

	public final boolean isAcceptButton(final int n, final int n2) {
		return n2 == 1 && (n == 0 || n == 2);
	}

	/**
	 * For slots 0, 1, 6 and 8 the answer switches from 1 to 0 once activeFlag is set.
	 */
	public final int getLoadSteps(final int n) {
		switch (n) {
			case 0:
			case 1:
			case 6:
			case 8: {
				if (this.activeFlag) {
					return 0;
				}
				return 1;
			}
			case 2: {
				return 1;
			}
			case 3: {
				return 6;
			}
			case 4: {
				return 2;
			}
			default: {
				return 0;
			}
		}
	}

	public final void activate(final int n, final int n2) {
		switch (n) {
			case 3: {
				if (n2 == 0) {
					this.panelOnExit = this.panel.flag(2);
					return;
				}
				if (n2 == 1) {
					if (this.panelOnExit) {
						this.panel.confirm();
						return;
					}
				}
				else {
					if (n2 != 2 && n2 != 3 && n2 != 4) {
						if (n2 == 5) {
							return;
						}
						return;
					}
					return;
				}
				break;
			}
			case 0:
			case 1:
			case 6:
			case 8: {
				if (this.label == null) {
					this.label = Device.getText(77);
				}
				this.active = true;
				// The palette is updated only on the first activation after a deactivate, because
				// deactivate clears activeFlag.
				if (!this.activeFlag) {
					final GameScreen gameScreen = this;
					GameView.updatePalette();
					gameScreen.activeFlag = true;
				}
				break;
			}
			case 4: {
				if (n2 == 0) {
					// Two pixels of width are left for the wrapped text.
					this.lines = Form.wrapText(Device.getText(75), this.textFont, Device.getWidth() - 2);
				}
				if (n2 == 1) {
					this.popup = new Dialog(Config.loadFrames(new int[] {262154}), false);
				}
				return;
			}
			default: {}
		}
	}

	public final void deactivate(final int n, final int n2) {
		switch (n) {
			case 0:
			case 6:
			case 8: {
				this.label = null;
				final GameScreen gameScreen = this;
				gameScreen.active = false;
				gameScreen.activeFlag = false;
				return;
			}
			case 4: {
				this.lines = null;
				// popup must exist here; it is created by activate(4, 1).
				this.popup.release();
				this.popup = null;
				return;
			}
			case 2: {
				if (n2 == 6 || n2 == 8 || n2 == 0) {
					GameCore.releaseResources();
					System.gc();
					return;
				}
			}
			default: {}
		}
	}

	public final int getInputLock(final int n) {
		switch (n) {
			case 30: {
				return GameCore.takeResetDelay();
			}
			case 24:
			case 25:
			case 26:
			case 29:
			case 37: {
				return 100;
			}
			case 42: {
				return 100;
			}
			case 38:
			case 39:
			case 40:
			case 41:
			case 43:
			case 65536: {
				return 0;
			}
			default: {
				return 0;
			}
		}
	}

	/**
	 * true stops the music and makes the next updateMusic start it again; false stops all audio.
	 */
	public final void setActive(final boolean b) {
		if (b) {
			Device.stopMusic();
			this.lastMusic = -1;
			return;
		}
		AudioManager.getInstance().stopAll();
	}

	public final void onSelect(final int n, final int n2) {
		switch (n) {
			case 30:
			case 37: {
				GameCore.onMenuAction(n2);
				return;
			}
			case 24:
			case 25:
			case 26:
			case 29: {
				if (n2 != 1) {
					return;
				}
				this.panel.flag(4);
				this.panel.confirm();
			}
			default: {}
		}
	}

	public final void onRelease(final int n, final int n2) {
		switch (n) {
			case 0: {
				if (n2 == 2) {
					GameCore.musicEnabled = true;
				}
				break;
			}
			case 10: {
				if (n2 == 2) {
					GameCore.musicEnabled = false;
				}
				break;
			}
		}
	}

	private static void setSound(final boolean on) {
		int audioMode;
		if (on) {
			audioMode = 3;
		}
		else {
			audioMode = 0;
		}
		Device.setAudioMode(audioMode);
	}

	/**
	 * The listed states fall through into the default block with id 262144. Any other state keeps
	 * -1 and stops the music. The music is only restarted when it differs from lastMusic.
	 */
	private void updateMusic(final int n) {
		int id = -1;
		switch (n) {
			case 30: {
				id = 262144;
			}
			case 0:
			case 1:
			case 2:
			case 3:
			case 5:
			case 14:
			case 15:
			case 16:
			case 17:
			case 19:
			case 20:
			case 38:
			case 42:
			case 65536: {
				id = 262144;
			}
			default: {
				if (id == -1) {
					Device.stopMusic();
				}
				else if (id != this.lastMusic) {
					Device.playSound(id, -1);
				}
				this.lastMusic = id;
			}
		}
	}

	public final void setIgnoreInput() {
		this.ignoreNextInput = true;
	}

	/**
	 * Returns true for any menu and item pair not listed.
	 */
	private boolean showsRow(final int n, final int n2) {
		switch (n) {
			case 0: {
				if (n2 == 10) {
					return false;
				}
				if (n2 == 1) {
					return false;
				}
				if (n2 == 9) {
					return false;
				}
				if (n2 == 6) {
					return false;
				}
				if (n2 == 0) {
					return this.panel.getTitle() != null;
				}
				if (n2 == 13) {
					return false;
				}
				if (n2 == 7) {
					return false;
				}
				if (n2 == 4) {
					return false;
				}
				if (n2 == 3) {
					return true;
				}
				if (n2 == 5) {
					return true;
				}
				break;
			}
			case 2: {
				if (n2 != 2 && n2 != 3) {
					break;
				}
				return false;
			}
			case 4: {
				if (n2 == 0) {
					return true;
				}
				if (n2 == 1) {
					return false;
				}
				if (n2 == 2) {
					return false;
				}
				if (n2 == 4) {
					return false;
				}
				if (n2 == 3) {
					return false;
				}
				break;
			}
			case 10: {
				if (n2 == 1) {
					return true;
				}
				if (n2 == 2) {
					return false;
				}
				if (n2 == 4) {
					return false;
				}
				if (n2 == 3) {
					return false;
				}
				if (n2 == 5) {
					return true;
				}
				break;
			}
			case 19: {
				if (n2 == 5) {
					return false;
				}
				if (n2 != 2 && n2 != 3 && n2 != 4) {
					break;
				}
				return false;
			}
			case 20: {
				if (n2 != 6 && n2 != 7 && n2 != 8 && n2 != 9) {
					break;
				}
				return true;
			}
		}
		return true;
	}

	public final void addItem(final Form form, final int n, final int n2, final int n3) {
		form.addItem(n, n2, n3);
	}

	public final void addLabel(final Form form, final String s, final Image image, final int n) {
		// When an image is given, no text is passed.
		form.append(image == null ? s : null, image, n);
	}

	public final void setPosition(final Form form, final int cursor, final int n) {
		form.setCursor(cursor, n);
	}

	public final void setIndex(final Form form, final int select) {
		form.select(select);
	}

	public final void addMenuRow(final int n, final Form form, final int n2, int addEntry, String label, final Image[] array, int n3) {
		if (!this.showsRow(n, n2)) {
			return;
		}
		// Locked entries get the cached label and entry id -1 until the combo is done. Item 5 of
		// menu 19 is never locked, and menu 20 checks levelDone for every pack except 5.
		if (n == 19) {
			if (n2 != 5 && !this.comboDone && GameCore.isPackLocked(n2)) {
				label = this.label;
				addEntry = -1;
			}
		}
		else if (n == 20 && GameCore.currentPack != 5 && !this.comboDone) {
			final int packLevelKey = GameCore.packLevelKey(GameCore.currentPack, n2);
			if (!GameCore.levelDone[packLevelKey]) {
				label = this.label;
				addEntry = -1;
			}
		}
		// Rows 0..4 of menu 17 are drawn as two columns, widths 10 and 90, holding the rank ("1."
		// to "5.") and the high score.
		if (n == 17 && (n2 == 0 || n2 == 1 || n2 == 2 || n2 == 3 || n2 == 4)) {
			final int[] widths = { 10, 90 };
			final int[] offsets = { 0, 0 };
			final String[] values = new String[2];
			values[0] = new StringBuffer().append(n2 + 1).append(".").toString();
			values[1] = new StringBuffer().append("").append(GameCore.highScores[n2]).toString();
			form.setColumns(n2, widths, offsets, values);
			return;
		}
		form.addEntry(n2, addEntry, label, array, n3);
	}

	public final void addOptionRow(final int n, final Form form, final int n2, final String s, final Image[] array, final String[] array2, final Image[] array3, final int n3) {
		if (!this.showsRow(n, n2)) {
			return;
		}
		form.addDetailed(n2, s, array, array2, array3, n3);
	}

	public final void fillScreen(final int n, final Form form) {
		form.setBounds(0, 0, Device.getWidth(), Device.getHeight());
	}

	public final boolean isInteractive(final int n) {
		switch (n) {
			case 7:
			case 8:
			case 17:
			case 22:
			case 23:
			case 65536: {
				return false;
			}
			default: {
				return true;
			}
		}
	}

	/**
	 * The backdrop is told whether onKeyEvent state 0 has run yet.
	 */
	public final void paintMode(final Graphics graphics, final int n) {
		this.skipNextKey = false;
		GameView.renderBackdrop(graphics, n, !initialized);
	}
}

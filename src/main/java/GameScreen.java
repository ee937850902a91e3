/*
 * Runs the screen logic of a menu and game that is organised as numbered states and load groups.
 * update advances timers and the game for one state, and returns a new state id or a code.
 * paintScene and paintForm draw the state. onEnter, onRelease, onInputEvent and onCommand react to
 * transitions, keys and commands, and route them to GameCore, the panel listener, a Dialog popup
 * or Form menus. activate and deactivate create and free per-group data: group 4 must be activated
 * before states 22 and 23 run, since it builds their text and popup. Shared GameCore statics carry
 * the music, campaign and backdrop flags between these calls.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
	private GameCore game;
	private DCApe owner;

	/**
	 * Milliseconds left in state 23: update subtracts each elapsed amount, and a confirm key there
	 * sets it to 0.
	 */
	private int timeLeft = 5000;

	/**
	 * Wrapped text lines painted in state 23; activate(4, 0) builds them and deactivate(4) sets
	 * them to null.
	 */
	private String[] lines;
	/**
	 * One-shot flag from markPaused, cleared by the next update and by paintLoading.
	 */
	private boolean skipNextKey;
	/**
	 * Message form drawn over the state 0 menu after the key combo; update closes it when
	 * overlayTimer, in ms, runs out.
	 */
	private Form overlay;
	private int overlayTimer;

	/**
	 * Dialog animated and drawn in state 22; activate(4, 1) creates it and deactivate(4) releases
	 * it, so it is null outside that window.
	 */
	private Dialog popup;

	/**
	 * Panel flag 2 as read at step 0 of activate(3, ...); step 1 confirms the panel only when it
	 * was set, and checkCondition(45) reports it.
	 */
	private boolean panelOnExit;
	/**
	 * Small proportional font used as label font for states 7 and 8; it stays null if its creation
	 * throws IOException.
	 */
	private Scene font; 
	/**
	 * Scene passed to the constructor; it measures, wraps and draws the state 23 text.
	 */
	private Scene textFont; 
	// Secret key sequence; entering it on the main menu unlocks all levels
	private static final int[] comboKeys = { 50, 50, 54, 50, 54, 50, 55, 50, 54, 50 };
	/**
	 * Once set, addMenuRow stops replacing locked packs and levels with the locked label.
	 */
	private boolean comboDone;
	/**
	 * Holds the last comboKeys.length key codes and is allocated on the first counted press;
	 * historyIndex counts presses and picks the slot.
	 */
	private int[] keyHistory;
	private int historyIndex;

	/**
	 * Text shown on locked rows in addMenuRow; activate loads it for groups 0, 1, 6 and 8, and
	 * deactivate clears it for groups 0, 6 and 8.
	 */
	private String label;

	private Form sceneLayer;
	private int savedIndex;

	/**
	 * Listener from Device.createListener; it takes keys and input ticks and paints in states 27,
	 * 28, 29, 32 and 33.
	 */
	private GameListener panel;
	/**
	 * True when the panel state is 4 at construction; afterwards each nonzero handleInput result
	 * sets it, and getLabel uses text 18 for state 3 row 0 while it holds.
	 */
	private boolean alternateMode;
	
	/**
	 * Both flags are set by activate for groups 0, 1, 6 and 8 and cleared by deactivate for 0, 6
	 * and 8; update counts time only while both hold. activeFlag also makes getLoadSteps report 0
	 * for those groups and keeps updatePalette from running twice.
	 */
	private boolean active;
	private boolean activeFlag;

	private static int elapsedTotal;
	/**
	 * Static, so once state 0 has been entered it stays set for later instances.
	 */
	public static boolean initialized;
	/**
	 * Music id last requested by updateMusic; -1 means none, so the next listed state starts its
	 * music.
	 */
	private int lastMusic;
	private boolean ignoreNextInput;

	/**
	 * Device property 11 gives the trial length in seconds, so "30" becomes 30000 ms. A missing
	 * property passes 0, and a non-numeric one makes parseInt throw NumberFormatException.
	 */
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
		int trialLength = 0;
		if (property != null) {
			trialLength = Integer.parseInt(property) * 1000;
		}
		this.game.setListener(this.panel, this.alternateMode, trialLength);
		try {
			this.font = new Scene(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
		} catch (IOException ex) {
		}
		// Saved progress is loaded only after the core, the forms and the listener are set up.
		GameCore.loadProgress();
		// -1 matches no music, so the first updateMusic call always starts its music.
		this.lastMusic = -1;
	}

	/**
	 * Both effects are one-shot. The next update in state 30 returns 22 without ticking the
	 * game, and the next updateMusic starts its music again.
	 */
	public final void markPaused() {
		this.skipNextKey = true;
		this.lastMusic = -1;
	}

	/**
	 * ms is the elapsed amount that counts down timeLeft and overlayTimer. Returns 0 when the call
	 * is swallowed, -1 when nothing was decided, and otherwise -2, -3 or a state id.
	 */
	public final int update(final int state, int ms) {
		// States 10 and 4 get their music from onEnter instead.
		if (state != 10 && state != 4) {
			this.updateMusic(state);
		}
		// Playback keeps going only in state 30 while gameState is 0; every other call stops it.
		if (state != 30 || GameCore.gameState != 0) {
			AudioManager.stopPlayback();
		}
		// This check comes after the music and playback steps, so a swallowed call still updates
		// audio but handles no state and advances no timers.
		if (this.ignoreNextInput) {
			this.ignoreNextInput = false;
			return 0;
		}
		// In any state other than 30 the flag is only cleared, so it acts only when the next
		// update is in state 30.
		if (this.skipNextKey) {
			this.skipNextKey = false;
			if (state == 30) {
				return 22;
			}
		}
		switch (state) {
			case 22: {
				// Returns -2 once the popup reports closed; until then the popup animates by ms.
				if (popup.isClosed()) {
					return -2;
				}
				popup.animate(ms);
				break;
			}
			case 23: {
				// timeLeft starts at 5000. Because the test is strict, zeroing it in onInputEvent
				// ends the state only on the next call with a positive ms.
				this.timeLeft -= ms;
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
				// Any nonzero result leaves the state: 4 turns alternateMode on and other values
				// turn it off. State 29 reports -3 and the other panel states report -2.
				final int panelResult = this.panel.handleInput(ms);
				if (panelResult != 0) {
					this.alternateMode = (panelResult == 4);
					if (state == 29) {
						return -3;
					}
					return -2;
				}
				break;
			case 30: {
				// Tick result 1 gives state 22. Result 3 gives 25 in campaign mode, after zeroing
				// game and player state, or 26 otherwise. Result 2 gives 24, and other values fall
				// through to the timer code.
				final int tickResult = this.game.tick(ms);
				if (tickResult == 1) {
					return 22;
				}
				if (tickResult == 3) {
					if (GameCore.campaignMode) {
						GameCore.gameState = 0;
						GameCore.playerState = 0;
						return 25;
					}
					GameCore.needsRedraw = false;
					return 26;
				}
				else if (tickResult == 2) {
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
		// The overlay timer runs in every state. At 33 ms per call, the 2000 ms set by the combo
		// closes the overlay on the 61st call, when 2000 - 61*33 = -13.
		if (this.overlayTimer > 0) {
			this.overlayTimer -= ms;
			if (this.overlayTimer <= 0) {
				if (this.overlay != null) {
					this.overlay.close();
					this.overlay = null;
				}
			}
		}
		// paintScene clears backdropPainted and drawBackground sets it, so time only accumulates
		// after a paint that drew the background.
		if (this.activeFlag && this.active && GameCore.backdropPainted && GameCore.musicEnabled) {
			GameCore.tickAccumulator += ms;
			// The loop keeps tickAccumulator at 33 or less: starting from 20 with ms 50, it goes
			// 70, 37, 4.
			while (GameCore.tickAccumulator > 33) {
				GameCore.tickAccumulator -= 33;
			}
			elapsedTotal += ms;
			GameCore.totalTime += ms;
		}
		return -1;
	}

	public final void paintScene(final int state, final Graphics graphics) {
		GameCore.backdropPainted = false;
		switch (state) {
			// States 38, 34, 35, 36, 31 and 37, and any unlisted state, draw nothing here.
			case 38: {
				return;
			}
			case 30: {
				// All drawing in state 30 is left to GameCore.render.
				GameCore.render(graphics, state);
				return;
			}
			case 27:
			case 28:
			case 29:
			case 32:
			case 33: {
				// Panel states draw the backdrop with band height 0 and then the panel, and fall
				// through to the empty return below.
				this.drawBackground(graphics, state, 0);
				this.panel.paint(graphics);
			}
			case 34:
			case 35:
			case 36: {
				return;
			}
			case 23: {
				// The whole screen is filled with one colour before the text is drawn.
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, Device.getWidth(), Device.getHeight());
				// Centres the block vertically, with each line lineHeight+1 below the previous
				// one. With height 320, 4 lines and line height 20, the lines land at 120, 141,
				// 162 and 183. lines must already be set by activate(4, 0).
				final int lineHeight = this.textFont.getHeight();
				for (int i = 0; i < this.lines.length; ++i) {
					this.textFont.drawString(graphics, this.lines[i], Device.getWidth() >> 1, (Device.getHeight() - this.lines.length * lineHeight >> 1) + i * (lineHeight + 1), Graphics.HCENTER | Graphics.TOP);
				}
				return;
			}
			case 22: {
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, Device.getWidth(), Device.getHeight());
				// The popup is drawn at the screen centre, then control falls through to the
				// return of cases 31 and 37.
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

	public final void onEnter(final int via, final int state, final Form sceneLayer) {
		switch (state) {
			case 30: {
				// The campaign starts only when state 30 is entered via 54 while campaign mode is
				// on; other entries to state 30 do nothing here.
				if (GameCore.campaignMode && via == 54) {
					GameCore.startCampaign();
				}
				break;
			}
			case 0: {
				initialized = true;
				break;
			}
			case 2: {
				// Entering state 2 from 0 turns music on, and entering it from 10 turns music off;
				// onRelease applies the same rule when leaving 0 or 10 for 2.
				if (via == 0) {
					GameCore.musicEnabled = true;
				}
				if (via == 10) {
					GameCore.musicEnabled = false;
				}
				break;
			}
		}
		if (state == 10 || state == 4) {
			this.updateMusic(state);
		}
		// The form is stored on every entry, whatever the state.
		this.sceneLayer = sceneLayer;
	}

	public final void onInputEvent(final int state, final int key, final int type) {
		final int keyCode = Device.getKeyCode(key);
		// Confirm is KEY_NUM5 for events of type 0, or action 0 from Device.getKeyAction for type
		// 3.
		final boolean confirm = (type == 0 && keyCode == Canvas.KEY_NUM5) || (type == 3 && Device.getKeyAction(key) == 0);
		switch (state) {
			case 22: {
				if (confirm) {
					// Confirm moves the popup selection back by one; the case then falls through
					// into 23 and returns at 42.
					popup.setSelection(popup.getSelection() - 1);
				}
			}
			case 23: {
				// Case 22 falls through into this case, so the state == 23 check limits the timer
				// reset to state 23.
				if (state == 23 && confirm) {
					this.timeLeft = 0;
				}
			}
			// Keys in states 22, 23 and 42 end here and never reach the core or the panel.
			case 42: {
				return;
			}
			case 0: {
				// The combo is only tracked for presses where type is 0, and only while device
				// property 16 exists.
				if (type != 0 || Device.getProperty(16) == null) {
					break;
				}
				if (this.keyHistory == null) {
					// No combo key is 0, so the zero-filled buffer cannot match until at least
					// comboKeys.length keys have been typed.
					this.keyHistory = new int[comboKeys.length];
				}
				// Ring buffer of the last key codes, compared against the secret sequence
				this.keyHistory[this.historyIndex % comboKeys.length] = keyCode;
				// The buffer is compared oldest first, starting one past the slot just written.
				// With 10 keys and historyIndex 12, slot 2 is written, then slots 3..9, 0, 1, 2
				// are compared to comboKeys[0..9]. mismatch is set at the first difference.
				boolean mismatch = false;
				for (int i = 0; i < comboKeys.length; ++i) {
					if (!mismatch && this.keyHistory[(this.historyIndex + i + 1) % comboKeys.length] != comboKeys[i]) {
						mismatch = true;
					}
				}
				// On a full match all levels unlock and a message form appears, centred. It is
				// three quarters of the screen wide, and three quarters of the screen high less
				// the bar height. A 240x320 screen with a 20 px bar gives 180x220 at (30, 50).
				if (!mismatch) {
					this.comboDone = true;
					GameCore.openAllLevels();
					final int width = Device.getWidth() - (Device.getWidth() >> 2);
					final int height = Device.getHeight() - (Device.getHeight() >> 2) - Device.getBarHeight();
					final int x = Device.getWidth() - width >> 1;
					final int y = Device.getHeight() - height >> 1;
					this.overlayTimer = 2000;
					this.overlay = new Form();
					this.overlay.setLayout(1, 1, 3);
					this.overlay.addEntry(0, 1, Device.getText(20), null, -1);
					this.overlay.setCursor(1, 0);
					this.overlay.select(4);
					this.overlay.setBounds(x, y, width, height);
				}
				// The index advances after the compare, so the next key goes into the slot after
				// this one.
				++this.historyIndex;
				break;
			}
			case 8:
			case 27:
			case 28:
			case 29:
			case 32:
			case 33: {
				// Panel states and state 8 hand the raw key and type to the panel.
				this.panel.handleKey(key, type);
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
				// Game and result states pass the key to GameCore.onKey.
				GameCore.onKey(key, type);
				return;
			}
			default: {}
		}
	}

	public final boolean checkCondition(final int condition) {
		switch (condition) {
			case 61: {
				// The cleared flag is consumed: the first check after a clear returns true and
				// resets it.
				if (this.game.levelCleared) {
					this.game.levelCleared = false;
					return true;
				}
				return false;
			}
			case 55: {
				// Condition 55 always zeroes game and player state, and is true only outside
				// campaign mode.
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
				// Condition 52 moves the selection to the newest pack and the level from
				// findUnlockedLevel, and always reports false.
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

	public final void paintForm(final int state, final Graphics graphics, final Form form) {
		// The form's offset is passed as the backdrop band height, and the combo overlay is drawn
		// on top only in state 0.
		this.drawBackground(graphics, state, form.offset);
		form.paint(graphics);
		if (state == 0 && this.overlay != null) {
			this.overlay.paint(graphics);
		}
	}

	/**
	 * Setting backdropPainted here is what lets update count elapsed time.
	 */
	private static void drawBackground(final Graphics graphics, final int state, final int bandHeight) {
		GameCore.backdropPainted = true;
		GameView.renderScreen(graphics, state, bandHeight);
	}

	public final void onCommand(final int command) {
		switch (command) {
			case 46:
			case 50:
			case 5: {
				// Commands 46, 50 and 5 mute the shared AudioManager.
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
				// These commands reset progress just as command 29 does.
				GameCore.resetProgress();
				return;
			}
			case 42:
			case 28: {
				// Command 42 reads input flag 0 and command 28 reads flag 1. A nonzero flag
				// selects audio mode 3 and zero selects mode 0, and then sound 262145 plays with
				// argument 1.
				setSound(InputSource.readFlag((command == 42) ? 0 : 1) != 0);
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
				// Pack commands set both the view palette and the current pack to the same read
				// index.
				GameView.paletteIndex = GameCore.currentPack = InputSource.readIndex();
				return;
			}
		}
	}

	/**
	 * In state 3, row 0 uses text 18 in alternate mode. In state 0, row 0 is the panel title and
	 * rows 6, 7 and 13 get null. Row 3 of states 4 and 10 gets null when textId is -2, and state
	 * 11 row 0 uses text 38 in campaign mode.
	 */
	public final String getLabel(final int state, int textId, final int row) {
		if (state == 3) {
			if (row == 0 && this.alternateMode) {
				textId = 18;
			}
		}
		else if (state == 0) {
			if (row == 0) {
				return this.panel.getTitle();
			}
			if (row == 13) {
				return null;
			}
			if (row == 6) {
				return null;
			}
			if (row == 7) {
				return null;
			}
		}
		else {
			if (textId == -2 && ((state == 4 && row == 3) || (state == 10 && row == 3))) {
				return null;
			}
			if (state == 11 && row == 0 && GameCore.campaignMode) {
				return Device.getText(38);
			}
		}
		return Device.getText(textId);
	}

	public final void updateForm(final int state, final Form form, final int step) {
		// Step 0 does nothing, step 1 sets label fonts and step 2 sets the current values; other
		// steps return.
		if (step == 0) {
		}
		else {
			if (step == 1) {
				switch (state) {
					case 7:
					case 8: {
						// States 7 and 8 set the small font in two label slots and then fall into
						// the return in default.
						form.setLabelFonts(null, this.font, this.font);
					}
					default: {
						return;
					}
				}
			}
			else {
				if (step != 2) {
					return;
				}
				int soundState;
				// Any nonzero sound state is normalised to 1 for the option.
				if ((soundState = Device.getSoundState()) == 0) {
					soundState = 0;
				}
				else {
					soundState = 1;
				}
				switch (state) {
					case 4: {
						// State 4 sets option 0 and state 10 sets option 1 to the sound state,
						// normalised to 0 or 1.
						form.setOption(0, soundState);
						return;
					}
					case 10: {
						form.setOption(1, soundState);
						return;
					}
					case 19: {
						// The pickers preselect the current pack in state 19, or the level from
						// findUnlockedLevel in state 20.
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

	public final boolean isAllowedKey(final int state) {
		return state != 8 && state != 9;
	}

	public final boolean isAcceptButton(final int state, final int softKey) {
		// True only for soft key 1 in states 0 and 2.
		return softKey == 1 && (state == 0 || state == 2);
	}

	public final int getLoadSteps(final int group) {
		// The counts match activate. Groups 0, 1, 6 and 8 need one step until activeFlag is set,
		// and group 2 needs one. Group 3 runs steps 0 to 5, and group 4 runs steps 0 and 1.
		switch (group) {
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

	public final void activate(final int group, final int step) {
		switch (group) {
			case 3: {
				if (step == 0) {
					// Step 0 records panel flag 2, step 1 confirms the panel only if it was set,
					// and steps 2 to 5 do nothing.
					this.panelOnExit = this.panel.flag(2);
					return;
				}
				if (step == 1) {
					if (this.panelOnExit) {
						this.panel.confirm();
						return;
					}
				}
				else {
					if (step != 2 && step != 3 && step != 4) {
						if (step == 5) {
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
				// The locked label is fetched once and kept until deactivate clears it.
				if (this.label == null) {
					this.label = Device.getText(77);
				}
				this.active = true;
				// updatePalette runs once per activation, because activeFlag stays set until
				// deactivate.
				if (!this.activeFlag) {
					GameView.updatePalette();
					this.activeFlag = true;
				}
				break;
			}
			case 4: {
				if (step == 0) {
					// Text 75 is wrapped to the screen width less 2 px.
					this.lines = Form.wrapText(Device.getText(75), this.textFont, Device.getWidth() - 2);
				}
				if (step == 1) {
					// State 22 needs this step before it updates or paints, and deactivate(4)
					// releases what it creates.
					this.popup = new Dialog(Config.loadFrames(new int[] {262154}), false);
				}
				return;
			}
			default: {}
		}
	}

	public final void deactivate(final int group, final int next) {
		switch (group) {
			case 0:
			case 6:
			case 8: {
				this.label = null;
				this.active = false;
				this.activeFlag = false;
				return;
			}
			case 4: {
				this.lines = null;
				// The popup must exist from activate(4, 1); a null popup would throw here.
				this.popup.release();
				this.popup = null;
				return;
			}
			case 2: {
				// Leaving group 2 for group 6, 8 or 0 frees core resources and asks for garbage
				// collection; other targets do nothing.
				if (next == 6 || next == 8 || next == 0) {
					GameCore.releaseResources();
					System.gc();
					return;
				}
			}
			default: {}
		}
	}

	public final int getInputLock(final int state) {
		switch (state) {
			case 30: {
				// In state 30 the lock comes from GameCore.takeResetDelay.
				return GameCore.takeResetDelay();
			}
			// These states and state 42 return 100, and all others return 0.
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
	public final void setActive(final boolean active) {
		if (active) {
			Device.stopMusic();
			this.lastMusic = -1;
			return;
		}
		AudioManager.getInstance().stopAll();
	}

	public final void onSelect(final int state, final int row) {
		// States 30 and 37 pass the row to GameCore. In states 24, 25, 26 and 29 only row 1 acts:
		// it calls panel.flag(4), then panel.confirm().
		switch (state) {
			case 30:
			case 37: {
				GameCore.onMenuAction(row);
				return;
			}
			case 24:
			case 25:
			case 26:
			case 29: {
				if (row != 1) {
					return;
				}
				this.panel.flag(4);
				this.panel.confirm();
			}
			default: {}
		}
	}

	public final void onRelease(final int from, final int to) {
		switch (from) {
			case 0: {
				if (to == 2) {
					GameCore.musicEnabled = true;
				}
				break;
			}
			case 10: {
				if (to == 2) {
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
	private void updateMusic(final int state) {
		int id = -1;
		switch (state) {
			case 30: {
				// State 30 sets the id and falls through to the shared case, which sets the same
				// id.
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
				// lastMusic is set to -1 after a stop too. Moving from an unlisted state to a
				// listed one therefore restarts the music, while moving between listed states
				// keeps it playing.
				this.lastMusic = id;
			}
		}
	}

	public final void setIgnoreInput() {
		this.ignoreNextInput = true;
	}

	private boolean showsRow(final int state, final int row) {
		// Hides rows per menu state; rows and states not listed are shown. In state 0, row 0 shows
		// only when the panel has a title, the same title getLabel returns.
		switch (state) {
			case 0: {
				if (row == 10) {
					return false;
				}
				if (row == 1) {
					return false;
				}
				if (row == 9) {
					return false;
				}
				if (row == 6) {
					return false;
				}
				if (row == 0) {
					return this.panel.getTitle() != null;
				}
				if (row == 13) {
					return false;
				}
				if (row == 7) {
					return false;
				}
				if (row == 4) {
					return false;
				}
				if (row == 3) {
					return true;
				}
				if (row == 5) {
					return true;
				}
				break;
			}
			case 2: {
				if (row != 2 && row != 3) {
					break;
				}
				return false;
			}
			case 4: {
				if (row == 0) {
					return true;
				}
				if (row == 1) {
					return false;
				}
				if (row == 2) {
					return false;
				}
				if (row == 4) {
					return false;
				}
				if (row == 3) {
					return false;
				}
				break;
			}
			case 10: {
				if (row == 1) {
					return true;
				}
				if (row == 2) {
					return false;
				}
				if (row == 4) {
					return false;
				}
				if (row == 3) {
					return false;
				}
				if (row == 5) {
					return true;
				}
				break;
			}
			case 19: {
				if (row == 5) {
					return false;
				}
				if (row != 2 && row != 3 && row != 4) {
					break;
				}
				return false;
			}
			case 20: {
				if (row != 6 && row != 7 && row != 8 && row != 9) {
					break;
				}
				return true;
			}
		}
		return true;
	}

	public final void setLayout(final Form form, final int mode, final int rows, final int spacing) {
		form.setLayout(mode, rows, spacing);
	}

	public final void addLabel(final Form form, final String text, final Image image, final int place) {
		// When an image is given, the text is dropped and only the image is appended.
		form.append(image == null ? text : null, image, place);
	}

	public final void setPosition(final Form form, final int align, final int first) {
		form.setCursor(align, first);
	}

	public final void setIndex(final Form form, final int row) {
		form.select(row);
	}

	public final void addMenuRow(final int state, final Form form, final int row, int entry, String label, final Image[] icons, int icon) {
		if (!this.showsRow(state, row)) {
			return;
		}
		if (state == 19) {
			// In state 19, every pack row except row 5 that GameCore reports locked gets the
			// locked label and entry -1, until the combo is done.
			if (row != 5 && !this.comboDone && GameCore.isPackLocked(row)) {
				label = this.label;
				entry = -1;
			}
		}
		else if (state == 20 && GameCore.currentPack != 5 && !this.comboDone) {
			final int packLevelKey = GameCore.packLevelKey(GameCore.currentPack, row);
			if (!GameCore.levelDone[packLevelKey]) {
				label = this.label;
				entry = -1;
			}
		}
		// High score rows 0 to 4 of state 17 become two columns of widths 10 and 90; row 0, for
		// example, shows "1." and highScores[0].
		if (state == 17 && (row == 0 || row == 1 || row == 2 || row == 3 || row == 4)) {
			final int[] widths = { 10, 90 };
			final int[] offsets = { 0, 0 };
			final String[] values = new String[2];
			values[0] = new StringBuffer().append(row + 1).append(".").toString();
			values[1] = new StringBuffer().append("").append(GameCore.highScores[row]).toString();
			form.setColumns(row, widths, offsets, values);
			return;
		}
		form.addEntry(row, entry, label, icons, icon);
	}

	public final void addOptionRow(final int state, final Form form, final int row, final String label, final Image[] icons, final String[] optionLabels, final Image[] optionIcons, final int value) {
		if (!this.showsRow(state, row)) {
			return;
		}
		form.addOption(row, label, icons, optionLabels, optionIcons, value);
	}

	public final void fillScreen(final int state, final Form form) {
		form.setBounds(0, 0, Device.getWidth(), Device.getHeight());
	}

	public final boolean isInteractive(final int state) {
		switch (state) {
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
	 * The backdrop is told whether onEnter state 0 has run yet.
	 */
	public final void paintLoading(final Graphics graphics, final int percent) {
		// Clearing the flag here keeps a markPaused made before loading from turning the first
		// update in state 30 into 22.
		this.skipNextKey = false;
		GameView.renderBackdrop(graphics, percent, !initialized);
	}
}

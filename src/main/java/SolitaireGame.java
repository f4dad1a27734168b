/*
 * Runs the table screen of a 36-card, four-suit trump game, played offline or against a peer over
 * BtLink. It loads images and texts, moves cards between the stack, the hands and the table, reads
 * keys and draws each frame. Almost all state sits in static fields shared by every method. Rule
 * state lives in the AiController held in gameState, whose pairSlots, cellStates, phase and places
 * are read and written here. playGame calls initTable, then each tick runs updateCards,
 * updateMessages, gameState.update and drawScene until the match ends or the player leaves, and
 * finally calls clearTable. The constructor must run before playGame, and unload drops what it
 * loaded.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class SolitaireGame
{

	public static Main screen;
	public static Graphics graphics;
	public static FrameTimer frameTimer;
	/**
	 * Rule state; AiController receives this instance in its constructor and is released in
	 * unload.
	 */
	public static AiController gameState;
	
	public static Image backgroundImage, menuImage, digitsImage, defenderImage, trumpImage;
	public static Image smallCardImage, bigCardImage, coverImage;
	/**
	 * False runs the props along the row at y 73 entering from the right edge; true moves the
	 * ashtray up from the bottom edge near x 146. runMenu sets it true for the menu and false
	 * again on return.
	 */
	public static boolean rightSide = false;
	public static Image ashtrayImage, cigaretteImage, stubImage, cupImage;
	
	/**
	 * Ashtray position and current speed: animStep grows by one per tick when leaving and shrinks
	 * by one when arriving, so the motion eases in and out.
	 */
	public static int animX, animY, animStep;
	public static int cupX, cupY, cupStep;
	/**
	 * pauseTicks counts down the ticks before the next prop step; phase drives the prop state
	 * machine in updateAnimation, where 255 means no prop shown and one waiting to appear.
	 */
	public static int pauseTicks, phase = 255;

	public static int bigCardWidth, bigCardHeight;
	public static int smallCardWidth, smallCardHeight;

	public static int trumpWidth, trumpHeight;
	public static int digitWidth, digitHeight;
	
	/**
	 * Card id drawn face up beside the stack as the trump, or -1 for none.
	 */
	public static int trumpIndex = -1;
	/**
	 * The first slotCount positions of slotCards hold the player's hand in display order, with -1
	 * marking a card that has left for the table until updateCards closes the gap. slotEnabled and
	 * slotStates are indexed by card id, not by hand position.
	 */
	public static int slotCards[];
	public static boolean slotEnabled[];
	public static int slotStates[], slotCount, handSizes[], stackSize;
	/**
	 * Nonzero while the local player must act: 1 and 3 let fire place a card on the next free even
	 * table slot, 2 lets it beat or transfer; the soft key's effect also depends on it.
	 */
	public static int pendingAction = 0;
	
	public static int lastAction;

	/**
	 * pendingMove indexes softKeyLabels, with 0 drawing no label. While waitTicks is positive,
	 * playGame counts it down instead of calling gameState.update. stepSize is the pixels per tick
	 * a new hand card slides up.
	 */
	public static int pendingMove = 0, waitTicks = 0, stepSize = 0;
	
	/**
	 * One entry per flight slot, as many as GameData.flightSlots gives for the speed setting;
	 * flyingSlot holds the destination seat or -1 when the entry is free, and flyProgress counts
	 * ticks up to moveTicks.
	 */
	public static int flyTargetX[], flyTargetY[], flyingSlot[], flyingCard[], flyProgress[];
	/**
	 * Indexed by table slot 0 to 11: the card moving there, the seat it left, its start point and
	 * its tick progress; dealtCard -1 means nothing is moving to that slot.
	 */
	public static int dealtX[], dealtY[], dealtCard[], dealtPile[], dealtProgress[];
	/**
	 * Cards swept off the table: positions and ids packed from pairSlots, a per-card offset used
	 * as both delay and speed, the destination mode or -1 when idle, and the count of used
	 * entries.
	 */
	public static int discardX[], discardY[], discardOffset[], discardCard[], discardMode, discardCount;
	public static boolean collecting = false;
	/**
	 * Per-seat text shown by that seat with a tick countdown set by setMessage; null means none.
	 */
	public static int messages[][], messageTimers[];
	/**
	 * Extra downward offset of each hand position while it slides in, 0 once settled; it is
	 * swapped along with slotCards when sorting and compacting.
	 */
	public static int slotOffsets[];
	public static int selectedSlot = -1;
	/**
	 * Set by updateCards while table deals or sweeps are running; input and gameState.update wait
	 * until it clears.
	 */
	public static boolean busy = false;
	public static FontTable textRenderer;

	public static int softKeyLabels[][], cardTexts[][], seatNames[][], placeLabels[][], variantTexts[][];
	public static int passMessage[], takeMessage[], transferMessage[], beatenMessage[];
	public static int wonMessage[], lostMessage[], drawMessage[], activeMessage[];
	public static int loserLabel[], headerText[], popupText[], playAgainQuestion[], linkLostText[];
	public static int okOptions[][];
	/**
	 * The centre popup shows while this is above -1, and drawScene lowers it on each drawn frame.
	 */
	public static int popupTimer = -1;
	public static int menuItems[][], soundItems[][], confirmTexts[][];
	public static int exitQuestion[], restartQuestion[];
	public static int headerX, loserLabelX, animTick = 0;
	/**
	 * flashPhase bounces between 0 and 29 in playGame and feeds blendColor with range 30 to pulse
	 * the highlight frames.
	 */
	public static int flashPhase, flashStep;
	public static int timeLimit;

	public SolitaireGame()
	{
		screen = PD.main;
		graphics = screen.graphics;
		frameTimer = new FrameTimer(20);
		gameState = new AiController(this);
		slotCards = new int[36];
		slotEnabled = new boolean[36];
		slotStates = new int[36];
		// Every card starts enabled in state 0; the restart in runMenu resets them the same way.
		for (int i = 0; i < 36; i++)
		{
			slotEnabled[i] = true;
			slotStates[i] = 0;
		}
		handSizes = new int[4];
		
		// Sheets are cut by dividing their size, so the card sheets must hold 9 columns by 4 rows,
		// the trump sheet 4 suit icons in a row and the digit sheet 10 digits.
		bigCardImage = GameScreen.loadImage("/bcard.png");
		bigCardWidth = bigCardImage.getWidth() / 9;
		bigCardHeight = bigCardImage.getHeight() / 4;
		smallCardImage = GameScreen.loadImage("/scard.png");
		smallCardWidth = smallCardImage.getWidth() / 9;
		smallCardHeight = smallCardImage.getHeight() / 4;
		backgroundImage = GameScreen.loadImage("/gameback.png");
		menuImage = Main.menuBack;
		coverImage = GameScreen.loadImage("/scover.png");
		defenderImage = GameScreen.loadImage("/defender.png");
		trumpImage = GameScreen.loadImage("/trump.png");
		trumpWidth = trumpImage.getWidth() / 4;
		trumpHeight = trumpImage.getHeight();
		digitsImage = GameScreen.loadImage("/digits.png");
		digitWidth = digitsImage.getWidth() / 10;
		digitHeight = digitsImage.getHeight();
		rightSide = false;
		ashtrayImage = GameScreen.loadImage("/e_ashtray.png");
		cigaretteImage = GameScreen.loadImage("/e_cigarette.png");
		stubImage = GameScreen.loadImage("/e_stub.png");
		cupImage = GameScreen.loadImage("/e_cup.png");
		// The first prop appears only after 120 ticks.
		pauseTicks = 120;
		phase = 255;
		textRenderer = Main.font;
		
		// plain texts, converted to glyphs where needed
		SpriteTable texts = new SpriteTable("game", null);
		// This table has no renderer; dialog texts are kept as loaded, and option texts pass
		// through toIndices.
		exitQuestion = texts.getEntry(150);
		restartQuestion = texts.getEntry(170);
		playAgainQuestion = texts.getEntry(182);
		linkLostText = texts.getEntry(75);
		okOptions = new int[1][];
		okOptions[0] = textRenderer.toIndices(texts.getEntry(11));
		confirmTexts = new int[2][];
		confirmTexts[0] = textRenderer.toIndices(texts.getEntry(131));
		confirmTexts[1] = textRenderer.toIndices(texts.getEntry(132));
		texts.clear();
		
		// texts loaded through the font
		SpriteTable glyphTexts = new SpriteTable("game", textRenderer);
		passMessage = glyphTexts.getEntry(22);
		takeMessage = glyphTexts.getEntry(23);
		transferMessage = glyphTexts.getEntry(24);
		beatenMessage = glyphTexts.getEntry(25);
		variantTexts = new int[2][];
		variantTexts[0] = glyphTexts.getEntry(161);
		variantTexts[1] = glyphTexts.getEntry(162);
		softKeyLabels = new int[4][];
		// Index 0 stays null because drawScene draws a label only when pendingMove is nonzero.
		softKeyLabels[0] = null;
		for (int i = 1; i < 4; i++)
		{
			softKeyLabels[i] = glyphTexts.getEntry(10 + i);
		}
		cardTexts = new int[2][];
		cardTexts[0] = glyphTexts.getEntry(26);
		cardTexts[1] = glyphTexts.getEntry(27);
		seatNames = new int[4][];
		for (int i = 1; i < 4; i++)
		{
			// Seats 1 to 3 get their names from consecutive entries; seat 0 gets the stored player
			// name below.
			seatNames[i] = glyphTexts.getEntry(41 + i - 1);
		}
		headerText = glyphTexts.getEntry(40);
		// Centres the header on the 240-pixel-wide screen; every centred line in this class uses
		// the same (240 - width) / 2 rule.
		headerX = (240 - textRenderer.measureWidth(headerText)) / 2;
		seatNames[0] = Dialog.readStoredName();
		placeLabels = new int[3][];
		for (int i = 0; i < 3; i++)
		{
			placeLabels[i] = glyphTexts.getEntry(44 + i);
		}
		loserLabel = glyphTexts.getEntry(47);
		loserLabelX = (240 - textRenderer.measureWidth(loserLabel)) / 2;
		wonMessage = glyphTexts.getEntry(30);
		lostMessage = glyphTexts.getEntry(31);
		drawMessage = glyphTexts.getEntry(32);
		activeMessage = null;
		menuItems = new int[5][];
		for (int i = 0; i < 5; i++)
		{
			menuItems[i] = glyphTexts.getEntry(50 + i);
		}
		// soundItems[1] takes the text loaded as menu item 2, so the 0 or 1 in PD.cfg[0] picks
		// which label the menu shows; runMenu flips the flag and swaps the label.
		soundItems = new int[2][];
		soundItems[0] = glyphTexts.getEntry(55);
		soundItems[1] = menuItems[2];
		menuItems[2] = soundItems[PD.cfg[0]];
		glyphTexts.clear();
		// Runs after both tables are cleared so their loaded data can be reclaimed.
		System.gc();
		flashPhase = 0;
		flashStep = 1;
	}

	public static final void unload()
	{
		// Releases every loaded image and text and the hand arrays, then gameState; the
		// constructor must run again before playGame is used.
		backgroundImage = null;
		bigCardImage = null;
		smallCardImage = null;
		coverImage = null;
		trumpImage = null;
		digitsImage = null;
		defenderImage = null;
		menuImage = null;
		ashtrayImage = null;
		cigaretteImage = null;
		stubImage = null;
		cupImage = null;
		linkLostText = null;
		okOptions = null;
		textRenderer = null;
		passMessage = null;
		takeMessage = null;
		transferMessage = null;
		beatenMessage = null;
		softKeyLabels = null;
		cardTexts = null;
		soundItems = null;
		menuItems = null;
		variantTexts = null;
		popupText = null;
		wonMessage = null;
		lostMessage = null;
		drawMessage = null;
		activeMessage = null;
		exitQuestion = null;
		restartQuestion = null;
		playAgainQuestion = null;
		confirmTexts = null;
		headerText = null;
		seatNames = null;
		placeLabels = null;
		loserLabel = null;
		slotCards = null;
		slotEnabled = null;
		handSizes = null;
		gameState.release();
		gameState = null;
		frameTimer = null;
	}

	/**
	 * Linear step from a to b at tick t of d; t equal to d lands exactly on b. For example a 190,
	 * b 50, t 5, d 10 gives 190 + (-140 * 5) / 10 = 120.
	 */
	private static final int lerpInt(int a, int b, int t, int d)
	{
		return a + (b - a) * t / d;
	}

	/**
	 * Mixes two 0xRRGGBB colours channel by channel with the same rule as lerpInt. For example
	 * 0xff00ff to 0xff0000 at pos 15 of 30 keeps red 255 and green 0, and blue becomes 255 + (-255
	 * * 15) / 30 = 128, giving 0xff0080.
	 */
	private static final int blendColor(int c1, int c2, int pos, int range)
	{
		int c1r = c1 >> 16 & 255;
        int c1g = c1 >> 8 & 255;
        int c1b = c1 & 255;
        int c2r = c2 >> 16 & 255;
        int c2g = c2 >> 8 & 255;
        int c2b = c2 & 255;
        
        return ((c1r + ((c2r - c1r) * pos) / range) & 255) * 65536 + ((c1g + ((c2g - c1g) * pos) / range) & 255) * 256 + ((c1b + ((c2b - c1b) * pos) / range) & 255);
	}
	
	/**
	 * Hurries the props away on any key press and whenever cards move. From 255 the next
	 * appearance is pushed back to 120 ticks; a prop arriving or at rest switches to its leaving
	 * phase with no pause. Phases already leaving (1, 6, 7, 9) hit the early return and keep their
	 * pause.
	 */
	private static final void advancePhase()
	{
		int nextPause;
		
		if (phase == 255)
		{
			nextPause = 120;
		}
		else
		{
			nextPause = 0;
			if (phase == 0 || phase == 2)
			{
				phase = 1;
			}
			else
			{
				if (phase == 3 || phase == 5) phase = 7;
				else if (phase == 4) phase = 6;
				else if (phase == 10 || phase == 8)
				{
					phase = 9;
				}
				else return;
			}
		}
		pauseTicks = nextPause;
	}
	
	/**
	 * Advances the props one tick. While pauseTicks is positive it only counts down; at zero the
	 * phase acts: 255 picks a prop and places it off screen, 0 and 8 slide in, 2 to 5 and 10 step
	 * through timed still poses, and 1, 6, 7 and 9 slide out and return to 255. Branches that
	 * return directly leave pauseTicks as it was.
	 */
	private static void updateAnimation()
	{
		int nextPause;
		
		if (pauseTicks < 1)
		{
			if (phase == 255)
			{
				// The cup is only chosen on the left-hand path; with rightSide set the ashtray
				// always appears.
				if (screen.randomInt(2) != 0 && !rightSide)
				{
					cupX = 175;
					cupY = 73;
					cupStep = 1;
					// Runs the arrival backwards to find the start: from x 175 with step 1, the
					// steps 2 to 11 add up to x 240. Phase 8 then subtracts 11, 10 and on down to
					// 2, stopping exactly at 175 with step 1.
					do
					{
						cupStep++;
						cupX += cupStep; 
					}
					while (cupX < 240);
					phase = 8;
					return;
				}
				else
				{
					animX = rightSide ? 146 : 175;
					animY = rightSide ? 220 : 73;
					animStep = 1;
					
					// Same backwards run as for the cup, vertically from y 220 when rightSide is
					// set and horizontally from x 175 otherwise.
					if (rightSide)
					{
						do
						{
							animStep++;
							animY += animStep; 
						}
						while (animY < 320);
					}
					else
					{
						do
						{
							animStep++;
							animX += animStep; 
						}
						while (animX < 240);
					}
					phase = 0;
					return;
				}
			}
			else if (phase == 0)
			{
				if (rightSide)
				{
					animY -= animStep;
					animStep--;
					// Keeps sliding while short of the rest line and still moving; once either
					// fails the ashtray rests with a 20-tick pause.
					if (animY > 220 && animStep > 0) return;
					phase = 2;
	        		nextPause = 20;		
				}
				else
				{
					animX -= animStep;
					animStep--;
					if (animX > 175 && animStep > 0) return;
					phase = 2;
	        		nextPause = 20;		
				}
			}
			else if (phase == 1 || phase == 6 || phase == 7)
			{
				if (rightSide)
				{
					animStep++;
					animY += animStep;
					
					if (animY > 320) // goes out of screen
					{
						phase = 255;
						// The next appearance waits 100 ticks plus a random amount.
						nextPause = 100 + screen.randomInt(40);
					}
					else return;
				}
				else
				{
					animStep++;
					animX += animStep;
					
					if (animX > 240) // goes out of screen
					{
						phase = 255;
						nextPause = 100 + screen.randomInt(40);
					}
					else return;
				}
			}
			else if (phase == 2)
			{
				// Each still pose lasts a random span; phase 3 adds the cigarette, phase 4 shows
				// only the stub, then either 5 (stub and cigarette) or 6 (stub) follows.
				pauseTicks = 150 + screen.randomInt(50);
				phase = 3;
				return;
			}
			else if (phase == 3)
			{
				pauseTicks = 60 + screen.randomInt(60);
				phase = 4;
				return;
			}
			else if (phase == 4)
			{
				pauseTicks = 150 + screen.randomInt(50);
				phase = screen.randomInt(2) == 0 ? 5 : 6;
				return;
			}
			else if (phase == 5)
			{
				// Phase 5 ends by leaving as phase 7, which draws the same images while moving.
				phase = 7;
				return;
			}
			else if (phase == 8)
			{
				cupX -= cupStep;
				cupStep--;
				if (cupX > 175 && cupStep > 0) return;
				phase = 10;
				nextPause = 150 + screen.randomInt(60);
			}
			else if (phase == 10)
			{
				phase = 9;
				return;
			}
			else if (phase == 9)
			{
				// The cup leaves accelerating, one more pixel each tick.
				cupX += ++cupStep;
				
				if (cupX > 240) // goes out of screen
				{
					phase = 255;
					nextPause = 100 + screen.randomInt(40);
				}
				else return;
			}
			else return;
		}
		else
		{
			// Only counting down; the phase does not change until the pause runs out.
			nextPause = pauseTicks - 1;
		}
		pauseTicks = nextPause;
	}
	
	/**
	 * Draws the ashtray in phases 0 to 7, the stub beside it in 4 to 7, the cigarette in 3, 5 and
	 * 7, and the cup in 8 to 10; phase 255 draws nothing.
	 */
	private static void drawProps()
	{
		graphics.setClip(0, 0, 240, 320);
		
		if (phase == 0 || phase == 1 || phase == 2 || phase == 3 || phase == 4 || phase == 5 || phase == 6 || phase == 7)
		{
			graphics.drawImage(ashtrayImage, animX, animY, 0);
		}
		
		if (phase == 4 || phase == 5 || phase == 6 || phase == 7)
		{
			graphics.drawImage(stubImage, animX + 8, animY + 10, 0);
		}
		
		if (phase == 3 || phase == 5 || phase == 7)
		{
			graphics.drawImage(cigaretteImage, animX - 6, animY + 11, 0);
		}
		
		if (phase == 8 || phase == 9 || phase == 10)
		{
			graphics.drawImage(cupImage, cupX, cupY, 0);
		}
	}
	
	/**
	 * Allocates the per-game animation buffers. The flight arrays are sized from
	 * GameData.flightSlots for the speed in PD.cfg[3], and every loop over them rereads that
	 * count, so the setting must stay the same until clearTable.
	 */
	private static void initTable()
	{
		slotOffsets = new int[36];
		
		for (int i = 0; i < 36; i++)
		{
			slotOffsets[i] = 0;
		}
		
		dealtCard = new int[12];
		dealtPile = new int[12];

		dealtProgress = new int[12];
		dealtX = new int [12];
		dealtY = new int [12];
		
		for (int i = 0; i < 12; i++)
		{
			dealtCard[i] = -1;
			dealtPile[i] = -1;
			dealtProgress[i] = 0;
		}
		// Slide distance per tick so a card entering the hand covers the space from its row to the
		// bottom edge in moveTicks ticks. For example, a hand row at 250 with moveTicks 10 gives
		// (320 - 250) / 10 = 7 pixels per tick.
		stepSize = (320 - GameData.handY[0]) / GameData.moveTicks[PD.cfg[3]];
		flyingSlot = new int[GameData.flightSlots[PD.cfg[3]]];
		flyTargetX = new int[GameData.flightSlots[PD.cfg[3]]];
		flyTargetY = new int[GameData.flightSlots[PD.cfg[3]]];
		flyingCard = new int[GameData.flightSlots[PD.cfg[3]]];
		flyProgress = new int[GameData.flightSlots[PD.cfg[3]]];
		
		for(int i = 0; i < GameData.flightSlots[PD.cfg[3]]; i++)
		{
			flyingSlot[i] = -1;
			flyingCard[i] = -1;
			flyProgress[i] = -1;
		}

		discardX = new int[12];
		discardY = new int[12];
		discardOffset = new int[12];
		discardCard = new int[12];
		discardCount = 0;
		discardMode = -1;
		messages = new int[4][];
		messageTimers = new int[4];
		for (int i = 0; i < 4; i++)
		{
			messages[i] = null;
			messageTimers[i] = -1;
		}
	}
	
	/**
	 * Drops the per-game buffers at the end of playGame; drawScene, updateCards and the card
	 * movers must not run again until initTable.
	 */
	private static void clearTable()
	{
		flyingSlot = null;
		flyTargetX = null;
		flyTargetY = null;
		flyingCard = null;
		flyProgress = null;
		dealtCard = null;
		dealtPile = null;
		dealtProgress = null;
		dealtX = null;
		dealtY = null;
		discardX = null;
		discardY = null;
		discardOffset = null;
		discardCard = null;
		messages = null;
		messageTimers = null;
	}
	
	/**
	 * Sets the clip to one card cell and shifts the whole sheet left by rank columns and up by
	 * suit rows so only that card shows. Ids outside 0 to 35, such as -1 for an empty slot, draw
	 * nothing.
	 */
	private static void drawSmallCard(int x, int y, int card)
	{
		if (card > -1 && card < 36)
		{
			graphics.setClip(x, y, smallCardWidth, smallCardHeight);
			graphics.drawImage(smallCardImage, x - gameState.ranks[card] * smallCardWidth, y - gameState.suits[card] * smallCardHeight, 0);
		}
	}
	
	private static void drawBigCard(int x, int y, int card)
	{
		if (card > -1 && card < 36)
		{
			graphics.setClip(x, y, bigCardWidth, bigCardHeight);
			graphics.drawImage(bigCardImage, x - gameState.ranks[card] * bigCardWidth, y - gameState.suits[card] * bigCardHeight, 0);
		}
	}	
	
	/**
	 * Draws n modulo 100 in one or two digit cells. With raw false, x is the right edge: 23 at x
	 * 100 with 6-pixel digits draws 2 at 88 and 3 at 94. With raw true, x is the left edge. 100 or
	 * more shows only the last two digits.
	 */
	private static void drawNumber(int n, int x, int y, boolean raw)
	{
		int digits = (n %= 100) > 9 ? 2 : 1;
		if (!raw) x -= digits * digitWidth;
		
		if (digits == 2)
		{
			graphics.setClip(x, y, digitWidth, digitHeight);
			graphics.drawImage(digitsImage, x - digitWidth * (n / 10), y, 0);
			x += digitWidth;
		}
		graphics.setClip(x, y, digitWidth, digitHeight);
		graphics.drawImage(digitsImage, x - digitWidth * (n % 10), y, 0);
	}
	
	/**
	 * Builds one frame back to front: background, trump and stack, props, table or sweep, cards
	 * moving to the table, opponent hands, stack flights, the player's hand, seat messages,
	 * soft-key label, results and popup. flush gates both the soft-key label and the final
	 * flushGraphics, so showMessageScreen can overlay its text first.
	 */
	private static void drawScene(boolean flush)
	{
		graphics.setClip(0, 0, 240, 320);
		graphics.drawImage(backgroundImage, 0, 0, 0);
		
		int cardX = 190, cardY = 124;
		
		if (trumpIndex != -1)
		{
			// The suit icon appears only when fewer than two cards remain and the trump card while
			// any remain, so with exactly one card left both are drawn.
			if (stackSize < 2)
			{
				graphics.setClip(cardX - 12, cardY - 2, trumpWidth, trumpHeight);
				graphics.drawImage(trumpImage, cardX - 12 - gameState.suits[trumpIndex] * trumpWidth, cardY - 2, 0);
			}
			if (stackSize > 0)
			{
				drawSmallCard(cardX - 12, cardY - 2, trumpIndex);
			}
		}
		
		if (stackSize > 1)
		{
			// Up to four cover images, each 4 pixels lower and further right, stand for the stack,
			// with the count drawn at x 192.
			int covers = stackSize < 5 ? stackSize : 5;
			graphics.setClip(0, 0, 240, 320);
			for (int i = 0; i < covers - 1; i++)
			{
				graphics.drawImage(coverImage, cardX, cardY, 0);
				cardX += 4;
				cardY += 4;
			}
			drawNumber(stackSize, 192, 126, true);
		}
		
		drawProps();
		
		// During a sweep, startDiscard has already emptied pairSlots into the discard arrays, so
		// only those are drawn.
		if (discardCount == 0)
		{
			boolean marked = false;
			for (int i = 0; i < 12; i++)
			{
				if (gameState.pairSlots[i] != -1)
				{
					drawSmallCard(GameData.tablePositions[i][0], GameData.tablePositions[i][1], gameState.pairSlots[i]);
					// highlight the first attack card that is not beaten yet
					if (!marked && i % 2 == 0)
					{
						if (gameState.pairSlots[i] != -1 && gameState.pairSlots[i + 1] == -1)
						{
							marked = true;
							graphics.setClip(0, 0, 240, 320);
							// Two offset rectangles form a thicker frame whose colour pulses with
							// flashPhase.
							graphics.setColor(blendColor(0xff00ff, 0xff0000, flashPhase, 30));
							graphics.drawRect(GameData.tablePositions[i][0] - 2, GameData.tablePositions[i][1] + slotOffsets[i] - 3, smallCardWidth + 3, smallCardHeight + 5);
							graphics.drawRect(GameData.tablePositions[i][0] - 3, GameData.tablePositions[i][1] + slotOffsets[i] - 2, smallCardWidth + 5, smallCardHeight + 3);
						}
					}
				}
			}
		}
		else
		{
			for (int i = 0; i < discardCount; i++)
			{
				if (discardCard[i] != -1)
				{
					drawSmallCard(discardX[i], discardY[i], discardCard[i]);
				}
			}
		}
		
		// With two players a card starts from its stored dealtX and dealtY; with more, from its
		// seat's point in GameData.seatPositions.
		if (gameState.playerCount < 3)
		{
			for (int i = 0; i < 12; i++)
			{
				if (dealtCard[i] != -1)
				{
					drawSmallCard(lerpInt(dealtX[i], GameData.tablePositions[i][0], dealtProgress[i], GameData.moveTicks[PD.cfg[3]]), lerpInt(dealtY[i], GameData.tablePositions[i][1], dealtProgress[i], GameData.moveTicks[PD.cfg[3]]), dealtCard[i]);
				}
			}
		}
		else
		{
			for (int i = 0; i < 12; i++)
			{
				if (dealtCard[i] != -1)
				{
					drawSmallCard(
	    					lerpInt(GameData.seatPositions[gameState.playerCount - 1][dealtPile[i]][0], GameData.tablePositions[i][0], dealtProgress[i], GameData.moveTicks[PD.cfg[3]]),
	    					lerpInt(GameData.seatPositions[gameState.playerCount - 1][dealtPile[i]][1], GameData.tablePositions[i][1], dealtProgress[i], GameData.moveTicks[PD.cfg[3]]),
	    					dealtCard[i]
	    				);
				}
			}
		}
		graphics.setClip(0, 0, 240, 320);
		
		// draw enemy cards
		int enemyX = 0;
		
		if (gameState.playerCount < 3)
		{
			if (handSizes[1] > 0)
			{
				// The opponent fan fits 114 pixels: step is (114 - width) / (count - 1), capped at
				// one card width. With 20-pixel cards and 6 cards that is 94 / 5 = 18.
				int step = smallCardWidth;
				if (handSizes[1] > 1)
				{
					if ((step = (114 - smallCardWidth) / (handSizes[1] - 1)) > smallCardWidth)
					{
						step = smallCardWidth;
					}
				}
				enemyX = (225 + 3) - smallCardWidth;
				cardY = 10;
				
				for (int i = 0; i < handSizes[1]; i++)
				{
					graphics.drawImage(coverImage, enemyX, cardY, 0);
					enemyX -= step;
				}
				// After the loop enemyX is one step left of the last card drawn, so adding step
				// back puts the marker on the leftmost card.
				if (gameState.nextPlayer == 1)
				{
					graphics.setClip(0, 0, 240, 320);
					graphics.drawImage(defenderImage, enemyX + step, cardY, 0);
				}
			}
		}
		else
		{
			for (int seat = 1; seat < gameState.playerCount; seat++)
			{
        		if (handSizes[seat] > 0)
        		{
        			// Centres a fan of cards 4 pixels apart on the seat point; the marker and
        			// count land just right of the last card.
        			enemyX = GameData.seatPositions[gameState.playerCount - 1][seat][0] - (4 * handSizes[seat] + smallCardWidth) / 2;
        			cardY = GameData.seatPositions[gameState.playerCount - 1][seat][1];
        			graphics.setClip(0, 0, 240, 320);
        			for (int i = 0; i < handSizes[seat]; i++)
        			{
        				graphics.drawImage(coverImage, enemyX, cardY, 0);
        				enemyX += 4;
        			}
        			if (handSizes[seat] > 0)
        			{
        				if (seat == gameState.nextPlayer)
        				{
        					graphics.setClip(0, 0, 240, 320);
        					graphics.drawImage(defenderImage, enemyX, cardY, 0);
        				}
        				drawNumber(handSizes[seat], enemyX + 2, cardY + 2, true);
        			}        			
				}
			}
		}
		graphics.setClip(0, 0, 240, 320);
		
		// draw flying cards
		if (gameState.playerCount < 3)
		{
			for (int i = 0; i < GameData.flightSlots[PD.cfg[3]]; i++)
			{
	    		if (flyingSlot[i] != -1)
	    		{
	    			// Stack cards fly from (190, 124): to the target stored by startFlyingCard
	    			// with two players, to the seat point with more.
	    			cardX = lerpInt(190, flyTargetX[i], flyProgress[i], GameData.moveTicks[PD.cfg[3]]);
	    			cardY = lerpInt(124, flyTargetY[i], flyProgress[i], GameData.moveTicks[PD.cfg[3]]);
	    			graphics.drawImage(coverImage, cardX, cardY, 0);
	    		}
			}
		}
		else
		{
			for (int i = 0; i < GameData.flightSlots[PD.cfg[3]]; i++)
			{
	    		if (flyingSlot[i] != -1)
	    		{
	    			cardX = lerpInt(190, GameData.seatPositions[gameState.playerCount - 1][flyingSlot[i]][0], flyProgress[i], GameData.moveTicks[PD.cfg[3]]);
	    			cardY = lerpInt(124, GameData.seatPositions[gameState.playerCount - 1][flyingSlot[i]][1], flyProgress[i], GameData.moveTicks[PD.cfg[3]]);
	    			graphics.drawImage(coverImage, cardX, cardY, 0);
	    		}
			}
		}
		
		if (slotCount > 0)
		{
			int width = 208 - bigCardWidth;
			int spacing;
			// With 40-pixel cards the free width is 168: six cards get 168 / 5 = 33 apart and
			// start at (240 - 40 - 165) / 2 = 17, while three cards cap at 40 apart and start at
			// 60.
			if ((spacing = slotCount > 1 ? width / (slotCount - 1) : bigCardWidth) > bigCardWidth) spacing = bigCardWidth; // adjust step size
			cardX = (240 - bigCardWidth - spacing * (slotCount - 1)) / 2;
			int selectedX = -1;
			// flat puts every card in row 0 when no action is pending or every card in the hand is
			// playable (moveCount equals the hand size); otherwise enabled cards are raised to row 1.
			int flat = gameState.moveCount == slotCount || pendingAction == 0 ? 1 : 0;
			
			for (int i = 0; i < slotCount; i++)
			{
				if (slotCards[i] != -1)
				{
					// Enabled cards use the raised row handY[1] only when some, but not all, cards
					// are playable.
					int rowY = GameData.handY[flat == 0 && slotEnabled[slotCards[i]] ? 1 : 0];
					drawBigCard(cardX, rowY + slotOffsets[i], slotCards[i]);
					
					if (selectedSlot == i && slotEnabled[slotCards[i]])
					{
						selectedX = cardX;
						graphics.setClip(0, 0, 240, 320);
						graphics.setColor(blendColor(0xff0000, 0xffff00, flashPhase, 30));
						graphics.drawRect(cardX - 2, rowY + slotOffsets[i] - 3, bigCardWidth + 3, bigCardHeight + 5);
						graphics.drawRect(cardX - 3, rowY + slotOffsets[i] - 2, bigCardWidth + 5, bigCardHeight + 3);
						// States 2 and 3 show both card texts stacked above the card, with the one
						// matching the state blinking; state 1 shows only the second.
						if (slotStates[slotCards[i]] == 2 || slotStates[slotCards[i]] == 3)
						{
							int textY = rowY - textRenderer.frameHeight * 2 - 2;
							
							// On for 3 ticks out of every 6.
							boolean blink = animTick % 6 / 3 % 2 == 1;
							boolean beatSelected = slotStates[slotCards[i]] == 2;
		    	
		    				textRenderer.drawGlyphs(graphics, cardX, textY, beatSelected ? blink ? 1 : 0 : 0, cardTexts[0]);
		    				textRenderer.drawGlyphs(graphics, cardX, textY + 1 + textRenderer.frameHeight, !beatSelected ? blink ? 1 : 0 : 0, cardTexts[1]);
						}
						else if (slotStates[slotCards[i]] == 1)
						{
							int textY = rowY - textRenderer.frameHeight - 1;
							
    						boolean blink = animTick % 6 / 3 % 2 == 1;
    						textRenderer.drawGlyphs(graphics, cardX, textY, blink ? 1 : 0, cardTexts[1]);
						}
					}
				}
				cardX += spacing;
			}
			
			// draw the selected card once more on top of its neighbours
			if (selectedX > -1)
			{
				int rowY = GameData.handY[flat == 0 && slotEnabled[slotCards[selectedSlot]] ? 1 : 0];
				drawBigCard(selectedX, rowY + slotOffsets[selectedSlot], slotCards[selectedSlot]);
				graphics.setClip(0, 0, 240, 320);
				graphics.setColor(blendColor(0xff0000, 0xffff00, flashPhase, 30));
				graphics.drawRect(selectedX - 2, rowY + slotOffsets[selectedSlot] - 3, bigCardWidth + 3, bigCardHeight + 5);
				graphics.drawRect(selectedX - 3, rowY + slotOffsets[selectedSlot] - 2, bigCardWidth + 5, bigCardHeight + 3);
			}			
		}
		
		// On for 5 ticks out of every 10.
		boolean blink = animTick % 10 / 5 % 2 == 1;
		
		for (int i = 1; i < 4; i++)
		{
			if (messages[i] != null)
			{
    			// With two players the text goes under the opponent fan at the enemyX left by the
    			// hand drawing, which stays 0 if that hand is empty.
    			cardX = gameState.playerCount > 2 ? GameData.seatPositions[gameState.playerCount - 1][i][0] : enemyX;
    			cardY = 2 + smallCardHeight;
    			cardY += gameState.playerCount > 2 ? GameData.seatPositions[gameState.playerCount - 1][i][1] : 10;
    			
    			textRenderer.drawGlyphs(graphics, cardX, cardY, 0, messages[i]);
			}
		}
		
		// The soft-key label needs an unfinished game, no result text, a flushing call, no sweep
		// notice pending, no pendingMove of 0 and no table motion.
		if (!gameState.finished[0] && activeMessage == null)
		{
			if (flush && (!collecting))
			{
				if (pendingMove != 0 && !busy)
				{
		 	 		screen.drawText(softKeyLabels[pendingMove], false, blink ? 1 : 0);
				}
			}
		}
		
		if (gameState.finished[0])
		{
			// Centres a block of playerCount + 6 text lines; a two-player draw skips the list and
			// centres just the message.
			cardY = (320 - ((gameState.playerCount + 6) * textRenderer.frameHeight)) / 2;
			if (gameState.playerCount == 2 && activeMessage == drawMessage)
			{
				cardY = (320 - textRenderer.frameHeight) / 2;
			}
			else
			{
				textRenderer.drawGlyphs(graphics, headerX, cardY, 0, headerText);
				cardY += 2 * textRenderer.frameHeight;
				
				// places holds seat numbers in finishing order, -1 when not yet set; the first
				// playerCount - 1 are listed under placeLabels and the last is named below
				// loserLabel. Seat 0's name blinks.
				for (int i = 0; i < gameState.playerCount - 1; i++)
				{
					int result = gameState.places[i];
					if (result != -1)
					{
						int labelWidth = textRenderer.measureWidth(placeLabels[i]) + textRenderer.widths[0];
						int lineX = (240 - labelWidth - textRenderer.measureWidth(seatNames[result])) / 2;
						
						textRenderer.drawGlyphs(graphics, lineX, cardY, 0, placeLabels[i]);
						textRenderer.drawGlyphs(graphics, lineX + labelWidth, cardY, result == 0 ? blink ? 1 : 0 : 0, seatNames[result]);
						cardY += textRenderer.frameHeight;
					}
				}
				if (gameState.places[gameState.playerCount - 1] != -1)
				{
					int result = gameState.places[gameState.playerCount - 1];
					
					int highlight = result == 0 && blink ? 1 : 0;
					cardY += textRenderer.frameHeight;
					textRenderer.drawGlyphs(graphics, loserLabelX, cardY, 0, loserLabel);
					cardY += textRenderer.frameHeight;
					textRenderer.drawGlyphs(graphics, (240 - textRenderer.measureWidth(seatNames[result])) / 2, cardY, highlight, seatNames[result]);
				}
				cardY += 2 * textRenderer.frameHeight;
			}
			if (activeMessage != null)
			{
				cardX = (240 - textRenderer.measureWidth(activeMessage)) / 2;
				textRenderer.drawGlyphs(graphics, cardX, cardY, blink ? 1 : 0, activeMessage);
			}
			
			if (gameState.phase == 7 || gameState.phase == 8 || gameState.phase == 9 || gameState.phase == 10)
			{
				screen.drawText(softKeyLabels[1], false, 0);
			}
		}
		
		if (popupTimer > -1)
		{
			// Centres the popup text on screen.
			cardX = (240 - textRenderer.measureWidth(popupText)) / 2;
			cardY = (320 - textRenderer.frameHeight) / 2;
			textRenderer.drawGlyphs(graphics, cardX, cardY, blink ? 1 : 0, popupText);
			if (popupTimer > -1) popupTimer--;
		}
		
		if (flush)
		{
			screen.flushGraphics();
		}
	}
	
	/**
	 * Counts flight slots heading to seat cell; free slots hold -1, so passing -1 counts free
	 * ones.
	 */
	public static final int countFlyingTo(int cell)
	{
		int count = 0;
		
		for (int i = 0; i < GameData.flightSlots[PD.cfg[3]]; i++)
		{
			if (flyingSlot[i] == cell) count++;
		}

		return count;
	}
	
	/**
	 * Starts a face-down card flying from the stack in the first free flight slot; if none is free
	 * nothing happens, stackSize included. Seat 0 aims at the middle of the raised hand row, any
	 * other seat at the two-player opponent fan. Each start adds cardWaitTicks to waitTicks.
	 */
	public static final void startFlyingCard(int cell, int card)
	{
		for(int i = 0; i < GameData.flightSlots[PD.cfg[3]]; i++)
		{
			if (flyingSlot[i] == -1)
			{
    			flyTargetX[i] = cell == 0 ? (240 - bigCardWidth) / 2 : ((225 + 3) - smallCardWidth);
    			
    			if (cell != 0)
    			{
    				if (handSizes[1] > 1)
    				{
    					int step;
    					if ((step = (114 - smallCardWidth) / (handSizes[1] - 1)) > smallCardWidth)
    					{
    						step = smallCardWidth;
    					}
    					// Uses the fan step from drawScene to aim at the opponent's current
    					// leftmost card.
    					flyTargetX[i] -= step * (handSizes[1] - 1);
    				}
    			}
    			
    			flyTargetY[i] = cell == 0 ? GameData.handY[1] : 10;
    			
    			// Every move started in this class sets 7; arrival replaces it with the seat, 5
    			// for the table, or the sweep mode.
    			gameState.cellStates[card] = 7;
    			flyingSlot[i] = cell;
    			flyProgress[i] = 0;
    			flyingCard[i] = card;
    			waitTicks += GameData.cardWaitTicks[PD.cfg[3]];
    			stackSize--;
				break;
			}
		}
	}

	/**
	 * Starts a card moving from seat cell to table slot stage; even slots hold attack cards and
	 * odd ones the card beating the slot before. The seat count drops now, but pairSlots is filled
	 * only when updateCards lands the card. Stages outside 0 to 11 are ignored.
	 */
	public static final void dealCard(int stage, int cell, int card)
	{
		if (stage > -1 && stage < 12)
		{
			gameState.cellStates[card] = 7;
			dealtCard[stage] = card;
			
			dealtPile[stage] = cell;
			dealtProgress[stage] = 0;
			
			handSizes[cell]--;
			
			if (cell == 0)
			{
    			dealtX[stage] = (240 - bigCardWidth) / 2;
    			dealtY[stage] = GameData.handY[1];
    			
    			for (int i = 0; i < slotCount; i++)
    			{
    				if (slotCards[i] == card)
    				{
    					// Leaves a -1 gap that updateCards closes once the card lands, so the hand
    					// keeps its layout during the flight.
    					slotCards[i] = -1;
    					int width = 208 - bigCardWidth;
    					int spacing;
    					if ((spacing = slotCount > 1 ? width / (slotCount - 1) : bigCardWidth) > bigCardWidth) spacing = bigCardWidth; // adjust step size
    					// Starts from the card's drawn x, using drawScene's spacing; with six
    					// 40-pixel cards, position 2 starts at 17 + 2 * 33 = 83.
    					dealtX[stage] = (240 - bigCardWidth - spacing * (slotCount - 1)) / 2 + i * spacing;
    					break;
    				}
    			}
			}
			else
			{
				// Only other seats add wait time; their cards start at (171, 10), the two-player
				// opponent area.
				waitTicks += GameData.cardWaitTicks[PD.cfg[3]];
				dealtX[stage] = 190 - 19;
    			dealtY[stage] = 124 - 114;
			}
		}
	}

	/**
	 * Exchange sort of the first slotCount positions by a per-card key, with 100 added for trumps
	 * so they sort last. PD.cfg[1] 1 keys suit * 9 + rank, grouping by suit; otherwise rank * 4 +
	 * suit, grouping by rank, so rank 3 of suit 2 keys 21 or 14. Before a trump suit is set, card
	 * 35's suit is used.
	 */
	public static final void sortSlots()
	{
		int trump = gameState.trumpSuit == -1 ? gameState.suits[35] : gameState.trumpSuit;
		for (int i = 0; i < slotCount - 1; i++)
		{
			for (int ii = i + 1; ii < slotCount; ii++)
			{
				int first, second;
				if (PD.cfg[1] == 1)
				{
        			first = gameState.ranks[slotCards[i]] + gameState.suits[slotCards[i]] * 9 + (gameState.suits[slotCards[i]] == trump ? 100 : 0);
        			second = gameState.ranks[slotCards[ii]] + gameState.suits[slotCards[ii]] * 9 + (gameState.suits[slotCards[ii]] == trump ? 100 : 0);
				} else
				{
					first = gameState.ranks[slotCards[i]] * 4 + gameState.suits[slotCards[i]] + (gameState.suits[slotCards[i]] == trump ? 100 : 0);
					second = gameState.ranks[slotCards[ii]] * 4 + gameState.suits[slotCards[ii]] + (gameState.suits[slotCards[ii]] == trump ? 100 : 0);
				}
				
    			if (first > second)
    			{
    				int swap = slotCards[i];
    				slotCards[i] = slotCards[ii];
    				slotCards[ii] = swap;
    				
    				// Offsets move with their card so a sliding card keeps sliding in its new
    				// position.
    				swap = slotOffsets[i];
    				slotOffsets[i] = slotOffsets[ii];
    				slotOffsets[ii] = swap;
    			}
			}
		}
	}

	/**
	 * Moves every table card into the discard arrays in slot order, empties pairSlots at once, and
	 * leaves the motion to updateCards. Mode 6 sweeps them off the left edge and shows the beaten
	 * notice, mode 0 drops them into the player's hand, and any other mode is a seat whose count
	 * grows as each card leaves the top.
	 */
	public static final void startDiscard(int mode)
	{
		collecting = mode == 6;
		discardMode = mode;
		discardCount = 0;
		
		for (int i = 0; i < 12; i++)
		{
			if (gameState.pairSlots[i] != -1)
			{
    			discardX[discardCount] = GameData.tablePositions[i][0];
    			discardY[discardCount] = GameData.tablePositions[i][1];
    			discardCard[discardCount] = gameState.pairSlots[i];
    			discardCount++;
    			gameState.cellStates[gameState.pairSlots[i]] = 7;
    			gameState.pairSlots[i] = -1;
			}
		}
		
		// A card moves only once its offset changes sign, then by the offset each tick, gaining 2
		// pixels per tick. Mode 0 counts up from -9, -6, -3 for three cards, so the last card
		// starts first; other modes count down from 0, 3, 6, so the first starts first.
		if (mode == 0)
		{
			for (int i = 0; i < discardCount; i++)
			{
				discardOffset[i] = -((discardCount - i) * 3);
			}
		}
		else
		{
			for (int i = 0; i < discardCount; i++)
			{
				discardOffset[i] = i * 3;
			}			
		}
		// Holds gameState.update off for at least this tick.
		waitTicks++;
		
		if (collecting)
		{
			// Blocks inside showMessageScreen until the soft key is pressed.
			showMessageScreen(beatenMessage);
			Main.midiPlayer.setPlayback(0, 1, PD.cfg[0]);
		}
	}

	/**
	 * The message lasts 11 calls of updateMessages: the timer starts at 10 and the message clears
	 * when it drops below 0.
	 */
	public static final void setMessage(int[] text, int cell)
	{
		messages[cell] = text;
		messageTimers[cell] = 10;		
	}
	
	/**
	 * Advances every animation one tick and hands landed cards to gameState: stack flights join
	 * hands, new hand cards slide up, table deals fill pairSlots, and sweeps leave the table. busy
	 * ends true while a deal or sweep is still running; idle stays true only if nothing moved this
	 * tick.
	 */
	private static void updateCards()
	{
		boolean idle = true;
		busy = false;
		
		// cards flying from the stack
		for (int i = 0; i < GameData.flightSlots[PD.cfg[3]]; i++)
		{
			if (flyingSlot[i] != -1)
			{
				idle = false;
				flyProgress[i]++;
				if (flyProgress[i] >= GameData.moveTicks[PD.cfg[3]])
				{
					// On landing the seat count rises and the card's state becomes the seat
					// number.
					handSizes[flyingSlot[i]]++;
					gameState.cellStates[flyingCard[i]] = flyingSlot[i];
					if (flyingSlot[i] == 0)
					{
						slotCount++;
						slotCards[slotCount - 1] = flyingCard[i];
						// New hand cards start below their row by moveTicks * stepSize and slide
						// up stepSize per tick in the loop below, so they land in step with the
						// fly duration.
						slotOffsets[slotCount - 1] = GameData.moveTicks[PD.cfg[3]] * stepSize;
						sortSlots();
						gameState.refreshOptions();
					}
					flyingSlot[i] = -1;
				}
			}
		}
		
		// cards sliding into the hand
		for (int i = 0; i < slotCount; i++)
		{
			if (slotOffsets[i] > 0)
			{
				idle = false;
				slotOffsets[i] -= stepSize;
				if (slotOffsets[i] < 0)
				{
					slotOffsets[i] = 0;
				}
			}
		}
		
		// cards moving to the table
		int fromHand = 0;
		for (int i = 0; i < 12; i++)
		{
			if (dealtCard[i] != -1)
			{
				idle = false;
				dealtProgress[i]++;
				if (dealtProgress[i] >= GameData.moveTicks[PD.cfg[3]])
				{
					gameState.cellStates[dealtCard[i]] = 5;
					gameState.pairSlots[i] = dealtCard[i];
					dealtCard[i] = -1;
					if (dealtPile[i] == 0)
					{
						// close the gaps left in the hand
						int gap = 0;
						// Compacts the hand in place: gap counts the -1 entries passed so far and
						// each later card shifts left by gap, with its slide offset. slotCount shrinks
						// as gaps are found, so the loop bound tightens while it runs.
						for (int ii = 0; ii < slotCount; ii++)
						{
							if (slotCards[ii + gap] == -1)
							{
								gap++;
								slotCount--;
							}
							if (gap > 0)
							{
								// For example [A, -1, B] with count 3: at ii 1 the gap is found,
								// the count drops to 2 and B moves into position 1, leaving [A,
								// B].
								slotCards[ii] = slotCards[ii + gap];
								slotOffsets[ii] = slotOffsets[ii + gap];
							}
						}
						gameState.refreshOptions();
						fromHand++;
					}
				}
				else
				{
					busy = true;
				}
			}
		}
		// resetIfStuck runs here only when exactly one card from the local hand landed this tick.
		if (fromHand == 1)
		{
			gameState.resetIfStuck();
		}
		
		// cards leaving the table
		if (discardMode != -1)
		{
			idle = false;
			int moving = 0;
			if (discardMode == 6)
			{
				for (int i = 0; i < discardCount; i++)
				{
					if (discardCard[i] != -1)
					{
						discardOffset[i] -= 2;
						if (discardOffset[i] < 0)
						{
							discardX[i] += discardOffset[i];
						}
						// A swept card is handed over once it is fully past the left edge.
						if (discardX[i] < -smallCardWidth)
						{
							gameState.cellStates[discardCard[i]] = discardMode;
							discardCard[i] = -1;
						}
						moving++;
					}
				}
			}
			else if (discardMode == 0)
			{
				for (int i = 0; i < discardCount; i++)
				{
					if (discardCard[i] != -1)
					{
						discardOffset[i] += 2;
						if (discardOffset[i] > 0)
						{
							discardY[i] += discardOffset[i];
						}
						// Past the bottom edge the card joins the hand with the same slide-in
						// offset as a stack card.
						if (discardY[i] > 320)
						{
							gameState.cellStates[discardCard[i]] = discardMode;
							slotCount++;
							slotCards[slotCount - 1] = discardCard[i];
							slotOffsets[slotCount - 1] = GameData.moveTicks[PD.cfg[3]] * stepSize;
							discardCard[i] = -1;
							handSizes[discardMode]++;
							sortSlots();
							gameState.refreshOptions();
						}
						moving++;
					}
				}
			}
			else
			{
				for (int i = 0; i < discardCount; i++)
				{
					if (discardCard[i] != -1)
					{
						discardOffset[i] -= 2;
						if (discardOffset[i] < 0)
						{
							discardY[i] += discardOffset[i];
						}
						if (discardY[i] < -smallCardHeight)
						{
							gameState.cellStates[discardCard[i]] = discardMode;
							discardCard[i] = -1;
							handSizes[discardMode]++;
						}
						moving++;
					}
				}
			}
			// The sweep ends once every card is handed over; until then busy and waitTicks keep
			// gameState.update waiting.
			if (moving == 0)
			{
				discardMode = -1;
				discardCount = 0;
				collecting = false;
			}
			else
			{
				busy = true;
				waitTicks++;
			}
		}
		// dirty is cleared outside this class, so the notice fires once per quiet period
		// rather than every frame.
		if (idle && !gameState.dirty)
		{
			gameState.refreshOptions();
			gameState.resetIfStuck();
			gameState.dirty = true;
		}
		if (!idle)
		{
			// Any motion sends the props away.
			advancePhase();
		}
	}
	
	/**
	 * Counts down each shown message and clears it once its timer passes below 0.
	 */
	private static void updateMessages()
	{
		for (int i = 0; i < 4; i++)
		{
			if (messages[i] != null)
			{
				if (--messageTimers[i] < 0)
				{
					messages[i] = null;
				}
			}
		}
	}
	
	/**
	 * Sends a three-byte record (op, param1, param2) over BtLink in linked play. Offline it sends
	 * nothing and returns true; if Main.busy is already false it returns false without sending; a
	 * failed send clears Main.busy, which playGame checks before each gameState.update to end the
	 * match.
	 */
	public static final boolean sendRecord(byte op, byte param1, byte param2)
	{
		if (!gameState.online) return true;
		
    	if (!Main.busy) // not responding, auto reject
        {
    		return false;
        }
    	byte[] data = new byte[3];
    	data[0] = op;
    	data[1] = param1;
    	data[2] = param2;
        
        try
        {
        	BtLink.sendMessage(data);
        }
        catch (Exception e)
        {
        	Main.busy = false;
        	return false;
        }
        return true;
	}
	
	/**
	 * Applies a new key state during the player's turn. Any key hurries the props away; nothing
	 * else happens unless pendingAction is set. The soft key answers the pending action, left and
	 * right move the cursor, up and down switch a card between states 2 and 3 in variant 1 while
	 * transfers are allowed, and fire plays the selected card.
	 */
	private static void handleInput(int keys)
	{
		if (keys != 0) advancePhase();
		if (pendingAction != 0)
		{
			if ((keys & 0x4000) != 0) // soft key
			{
				if (pendingAction == 1)
				{
					if (gameState.pairSlots[0] != -1)
					{
						lastAction = 1;
					}
				}
				else if (pendingAction == 3 && !gameState.skipped)
				{
					lastAction = 3;
					// Ops 5 and 6 carry no card, so both params are 0.
					sendRecord((byte)5, (byte)0, (byte)0);
				}
				else if (pendingAction == 2)
				{
					if (pendingMove == 2)
					{
						lastAction = 2;
						sendRecord((byte)6, (byte)0, (byte)0);
					}
				}
			}
			
			if (selectedSlot != -1)
			{
				int direction = 0;
				if ((keys & GameCanvas.LEFT_PRESSED) != 0)
				{
					direction = -1;
				}
				if ((keys & GameCanvas.RIGHT_PRESSED) != 0)
				{
					direction = 1;
				}
				if (gameState.variant == 1 && gameState.allowTransfer)
				{
    				if (selectedSlot != -1)
    				{
    					if ((keys & GameCanvas.UP_PRESSED) != 0 && (slotStates[slotCards[selectedSlot]] == 3))
        				{
    						slotStates[slotCards[selectedSlot]] = 2;
        				}
    
        				if ((keys & GameCanvas.DOWN_PRESSED) != 0 && (slotStates[slotCards[selectedSlot]] == 2))
        				{
        					slotStates[slotCards[selectedSlot]] = 3;
        				}
    				}
    			}

				// middle key
				if ((keys & GameCanvas.FIRE_PRESSED) != 0)
				{
					int type = 1; // message type
					boolean transfer = false;
					int target = -1; // target slot
					
					// Attacking or adding takes the first empty even slot, so pairs fill left to
					// right, six at most.
					if (pendingAction == 1 || pendingAction == 3)
					{
						if (pendingAction == 3)
						{
							type = 3; // throwing card
						}
						
						for (int i = 0; i < 6; i++)
						{
							if (gameState.pairSlots[i * 2] == -1)
							{
								target = i * 2;
								break;
							}
						}
					}
					else if (pendingAction == 2)
					{
						// A card in state 3 or 1 goes as a transfer onto a free attack slot;
						// otherwise it beats the first uncovered attack card from the odd slot
						// after it.
						if (slotStates[slotCards[selectedSlot]] == 3 || slotStates[slotCards[selectedSlot]] == 1)
						{
							transfer = true;
							type = 4;
							for (int i = 0; i < 6; i++)
							{
								if (gameState.pairSlots[i * 2] == -1)
								{
									target = i * 2;
									break;
								}
							}
						}
						else
						{
        					type = 2;
							// define empty slot
							for (int i = 0; i < 6; i++)
							{
								if (gameState.pairSlots[i * 2] != -1 && gameState.pairSlots[i * 2 + 1] == -1)
								{
									target = i * 2 + 1;
									break;
								}
							}
						}
					}
					// With no fitting slot nothing is sent or moved. sendRecord must read
					// slotCards[selectedSlot] before dealCard sets that position to -1.
					if (target != -1)
					{
						sendRecord((byte)type, (byte)target, (byte)slotCards[selectedSlot]);
						
						dealCard(target, 0, slotCards[selectedSlot]);
						if (transfer)
						{
							// Finds the next seat after the defender, wrapping, that still holds
							// cards: with three players and defender 1 it tries 2, then 0, then 1.
							int defender = -1;
							for (int ii = 0; ii < gameState.playerCount; ii++)
	                    	{
	                        	int player = gameState.nextPlayer + 1 + ii;
	                        	if (player >= gameState.playerCount) player -= gameState.playerCount;
	                    		if (gameState.countCells(player) > 0)
	                    		{
	    	                		defender = player;
	    	                		break;
	                    		}
	                    	}
							
							int freeSlot = -1;
							for (int i = 0; i < 6; i++)
							{
								if (gameState.pairSlots[i * 2] == -1)
								{
									freeSlot = i;
									break;
	        					}
							}
							if (freeSlot != -1)
							{
								// The old defender becomes the attacker and the found seat
								// defends; clearing pendingAction ends the local turn.
								gameState.currentPlayer = gameState.nextPlayer;
								gameState.nextPlayer = defender;
								pendingAction = 0;
								gameState.phase = 3;
							}
						}
						else if (pendingAction == 2)
						{
							// Beating a card uses up the chance to transfer.
							gameState.allowTransfer = false;
						}
					}
				}
				// Steps the cursor with wrap-around until it reaches an enabled card, trying at
				// most slotCount positions; with 4 cards, right from position 3 tries 0 first. If
				// none is enabled it returns to where it began.
				if (direction != 0)
				{
					for (int i = 0; i < slotCount; i++)
					{
						selectedSlot += direction;
						if (selectedSlot >= slotCount) selectedSlot -= slotCount;
				    	if (selectedSlot < 0) selectedSlot += slotCount;
						if (slotEnabled[slotCards[selectedSlot]]) return;
					}
				}
			}
		}
	}
	
	/**
	 * Runs the pause menu until an item other than sound, or a confirmed restart, is chosen, and
	 * returns its index; playGame treats 3 as quitting and 4 as the exit question. Keys act only
	 * when the state changes from the last frame, so a held key moves one step. Props use the
	 * vertical path here and are reset to a 120-tick wait on entry and exit.
	 */
	private static int runMenu()
	{
		screen.waitForKey(false);
		
		phase = 255;
		pauseTicks = 120;
		rightSide = true;
		Main.midiPlayer.setPlayback(3, -1, PD.cfg[0]);
		
		menuItems[2] = soundItems[PD.cfg[0]];
		int[] itemX = new int[menuItems.length];

		for (int i = 0; i < menuItems.length; i++)
		{
			itemX[i] = (240 - textRenderer.measureWidth(menuItems[i])) / 2;
		}
		int selection = 0, key;
		frameTimer.reset();
		boolean end = false;
		int frameKey = 0;
		do
		{
			frameTimer.tick();
			if ((key = screen.getKeyStates()) != frameKey)
			{
    			if ((key & GameCanvas.UP_PRESSED) != 0 && selection > 0) selection--;
    			if ((key & GameCanvas.DOWN_PRESSED) != 0 && selection < menuItems.length - 1) selection++;
    			if ((key & GameCanvas.FIRE_PRESSED) != 0)
    			{
    				if (selection == 2)
    				{
    					PD.cfg[0] = (byte)(1 - PD.cfg[0]);
    					menuItems[2] = soundItems[PD.cfg[0]];
    					itemX[2] = (240 - textRenderer.measureWidth(menuItems[2])) / 2;
    					Main.midiPlayer.setPlayback(3, 1, PD.cfg[0]);
    				}
    				else if (selection == 1)
    				{
    					// Restart is offered only offline and needs answer 1; it resets turn and
    					// animation state and deals again with the same variant and player count.
    					if (!gameState.online && Dialog.selectFromList(menuImage, restartQuestion, confirmTexts, 0) == 1)
	    				{
	    					// restart the game
	    	    			trumpIndex = -1;
	    	    			pendingAction = 0;
	    	    			
	    	    			pendingMove = 0;
	    	    			waitTicks = 0;
	    	    			stepSize = 0;

	    	    			collecting = false;
	    	    			selectedSlot = -1;
	    	    			
	    	    			busy = false;

	    	        		for (int i = 0; i < 36; i++)
	    	        		{
	    	            		slotEnabled[i] = true;
	    	            		slotStates[i] = 0;
	    	        		}

	    	        		gameState.start(gameState.variant, gameState.playerCount, -1);
	    	        		end = true;
	    				}
    				}
    				else end = true;
    			}
    			frameKey = key;
			}

			updateAnimation();

			// Drawing is skipped on frames where hasDelay is false, while input, props and
			// animTick still advance.
			if (frameTimer.hasDelay())
			{
				graphics.setClip(0, 0, 240, 320);
				graphics.drawImage(menuImage, 0, 0, 0);
				int itemY = 134;
				for (int i = 0; i < menuItems.length; i++)
				{
					// The selected item lights for 5 ticks out of every 10.
					int highlight = i == selection && animTick % 10 / 5 % 2 == 0 ? 1 : 0;
					textRenderer.drawGlyphs(graphics, itemX[i], itemY, highlight, menuItems[i]);
					itemY += textRenderer.frameHeight;
				}
				drawProps();
				screen.flushGraphics();
			}
			animTick++;
			// Wrapping keeps animTick small; the blink tests use only its remainder by 6 and 10.
			if (animTick >= 200) animTick = 0;

			frameTimer.waitForFrame();
		}
		while (!end);
		
		System.gc();
		Main.midiPlayer.stopCurrent();
		phase = 255;
		pauseTicks = 120;
		rightSide = false;
		
		screen.waitForKey(false);
		frameTimer.reset();
		frameTimer.tick();
		return selection;
	}

	/**
	 * Holds play and shows text over the scene until the soft key is pressed, then clears
	 * collecting. It returns at once once the game is finished, and in linked play for the beaten
	 * notice when seat 0 is the next player. The scene is drawn unflushed so the text is added
	 * before flushGraphics.
	 */
	private static void showMessageScreen(int[] text)
	{
		if (gameState.finished[0])
		{
			collecting = false;
			return;
		}
		if (gameState.online)
		{
			if (gameState.nextPlayer == 0 && text == beatenMessage)
			{
				collecting = false;
				return;
			}
		}
		
		screen.waitForKey(false);
		frameTimer.reset();
		boolean flag;
		do
		{
			frameTimer.tick();
			flag = (screen.getKeyStates() & 0x4000) != 0; // soft key
			if (frameTimer.hasDelay())
    		{
	    		drawScene(false);
    	 		screen.drawText(text, false, animTick % 10 / 5 % 2);
    		    screen.flushGraphics();
	   		}
   		    
	   		animTick++;
	   		if (animTick >= 200) animTick = 0;
   		    frameTimer.waitForFrame();
		}
		while (!flag);
		collecting = false;
		screen.waitForKey(false);
		frameTimer.reset();
	}
	
	/**
	 * Runs one match. Mode 0 tries to resume a saved game and falls back to a new one, mode 2
	 * passes opponent 1 to gameState.start, and others start a plain new game. Each tick it
	 * handles changed keys, advances animations, lets gameState.update act once nothing moves and
	 * waitTicks has run out, and draws when the timer allows. Afterwards it reports a lost link,
	 * closes the link, frees buffers and, for a finished game, deletes the save, counts the result
	 * and offers another game.
	 */
	public static final void playGame(int mode, int variant, int playerCount)
	{
		Main.midiPlayer.loadSequence("game", "mid", 4);
		
		initTable();
		
		int opponent = -1;
		boolean quitGame = false;
		if (mode == 2)
		{
			opponent = 1;
		}
        gameState.start(variant, playerCount, opponent);
        
		if (mode == 0)
		{
			if (!gameState.loadGame())
			{
				gameState.start(variant, playerCount, -1);
			}
		}
		
		if (mode != 2)
		{
			// The variant popup text is set only when resuming or when a popup is already running.
			if (mode == 0 || popupTimer > -1)
			{
				popupText = variantTexts[variant];
			}
		}

		Main.started = false;
		frameTimer.reset();
		
		boolean exit = false;
		
		int frameKey = 0, key;
		do
		{
			frameTimer.tick();
			if ((key = screen.getKeyStates()) != frameKey)
			{
        		if (!gameState.finished[0])
        		{
    				// menu
    				if ((key & 0x2000) != 0) // soft key
    				{
    					phase = 255;
    					pauseTicks = 120;
    					
    					int choice;
    					// Menu result 3 quits at once; 4 quits only after confirming the exit
    					// question.
    					if ((choice = runMenu()) == 3)
    					{
    						quitGame = true;
    						break;
    					}
    					if (choice == 4)
    					{
    						if (Dialog.selectFromList(menuImage, exitQuestion, confirmTexts, 0) == 1) // YES
    						{
    							quitGame = true;
    							Main.exitRequested = true;
    							break;
    						}
        					frameTimer.reset();
    						frameTimer.tick();
    					}
    				}

        	    	// Input waits while table cards move, so no new card is played during a deal
        	    	// or sweep.
        	    	if (!busy) handleInput(key);
        		}
        		else if ((key & 0x4000) != 0) // soft key
        		{
        			// Phases 7 to 10 are the finished states; only there does the soft key leave.
        			if ((gameState.phase == 7 || gameState.phase == 8 || gameState.phase == 9 || gameState.phase == 10))
        			{
    					exit = true;
        			}
        		}
	   			
        		frameKey = key;
			}
			
			if (!exit)
			{
				updateCards();
		
				updateMessages();
				
				// gameState.update runs only with no wait left and nothing moving; otherwise
				// waitTicks drops by one per tick, and when busy with no wait left nothing
				// advances.
				if (waitTicks <= 0 && !busy)
				{
					if (!(gameState.phase == 9 || gameState.phase == 7 || gameState.phase == 8 || gameState.phase == 10))
					{
						if (gameState.online && !Main.busy) // only for online game we will check if it's connection lost
						{
							// Only flags the exit; update still runs and the frame is drawn before
							// the loop ends.
							exit = true;
						}
						
						gameState.update();  
			    		if (gameState.phase == 7 || gameState.phase == 8 || gameState.phase == 9 || gameState.phase == 10)
			    		{
			    			// Selects softKeyLabels[1] as the prompt once the match ends.
			    			pendingMove = 1;
			    		}
						if (gameState.phase == 7)
						{
							activeMessage = wonMessage;
							Main.midiPlayer.setPlayback(2, 1, PD.cfg[0]);
						}
						if (gameState.phase == 8)
						{
							activeMessage = lostMessage;
							Main.midiPlayer.setPlayback(1, 1, PD.cfg[0]);
						}
			    		if (gameState.phase == 9)
			    		{
							activeMessage = drawMessage;
			    		}
					}
				}
				else if (waitTicks > 0)
				{
					waitTicks--;
				}
				
				updateAnimation();
				
				if (frameTimer.hasDelay())
	    		{
		    		drawScene(true);
	    		} 
				// flashPhase runs 0 up to 29, turns, and back to 0, stepping by one per tick.
				flashPhase += flashStep; if (flashPhase < 1 || flashPhase > 28) flashStep = -flashStep;
    	 		animTick++;
	    		if (animTick >= 200) animTick = 0;
			}

			frameTimer.waitForFrame();
		}
		while (!exit);
		
		// connection lost
		if (!(gameState.phase == 9 || gameState.phase == 7 || gameState.phase == 8 || gameState.phase == 10))
		{
			// The lost-link notice shows only for linked games that ended unfinished without the
			// player quitting.
			if (gameState.online && !quitGame && !Main.busy)
			{
				Dialog.selectFromList(menuImage, linkLostText, okOptions, 0);
			}
		}

		if (gameState.online)
		{
			if (BtLink.waitForConnection())
			{
				BtLink.closeAll();
				Main.busy = false;
			}
		}
		
		clearTable();
		
		screen.waitForKey(false);
		
		Main.midiPlayer.releaseAll();
		
		// A finished game deletes the save. PD.wins counts offline wins and losses in 0 and 1 for
		// variant 0 and 4 and 5 otherwise, linked play in 2 and 3 or 6 and 7; phases 9 and 10
		// count nothing.
		if (gameState.phase == 9 || gameState.phase == 7 || gameState.phase == 8 || gameState.phase == 10)
		{
			RecordStorage.deleteStore("PD.SAVEGAME");
			if (gameState.phase == 7)
			{
				if (gameState.online)
				{
					PD.wins[gameState.variant == 0 ? 2 : 6]++;
				}
				else
				{
					PD.wins[gameState.variant == 0 ? 0 : 4]++;
				}
			}
			if (gameState.phase == 8)
			{
				if (gameState.online)
				{
					PD.wins[gameState.variant == 0 ? 3 : 7]++;
				}
				else
				{
					PD.wins[gameState.variant == 0 ? 1 : 5]++;
				}
			}
			
			Main.active = true;
			// Answer 1 sets Main.started, which was cleared at the start of playGame.
			if (Dialog.selectFromList(menuImage, playAgainQuestion, confirmTexts, 0) == 1)
			{
				Main.started = true;
			}
		}
	}

}

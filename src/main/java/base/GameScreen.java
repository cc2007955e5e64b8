/*
 * Runs the game's canvas. It reads device settings from a config file, loads saved settings and
 * progress, and starts a repaint thread that wakes about every frameDelay milliseconds. Each
 * repaint either draws the menu screen chosen by screenId through the StageRenderer, or, in play
 * mode, paints the StageBoard with its HUD, passes it the latest key action and turns the board's
 * win or loss into saved progress. Key presses are mapped from device key codes to logical codes,
 * and then either queued for the board or used to move between menu screens. The static settings
 * array is shared by rendering, key handling and the save record.
 */
package base;

import base.game.ConfigFile;
import base.game.MainCanvas;
import base.game.RecordStore2;
import base.game.StageRenderer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameScreen extends MainCanvas implements Runnable {
	private gameMIDlet midlet ;
	
	/**
	 * run() loops only while it is this thread, so stopThread ends the loop by clearing this
	 * field, and startThread replaces it with a new thread.
	 */
	private volatile Thread	gameThread = null ;		// the thread
	public StageRenderer 	renderer ;
	private StageBoard 		board ;
	
	private static int 		frameDelay = 100 ;
	public static byte  	MODE_MENU  = 0 , 
							MODE_PLAY  = 1 , 
							MODE_OVER  = 2 ;
	public static boolean 	running ;	// boolean indicating whether the game is running
	
	public static final int	zeroIndex = 0 ;
	/**
	 * Index 0 turns sound on or off, index 1 turns vibration on or off, and index 2 chooses the
	 * rotated layout (1) over the normal one (0).
	 */
	public static int []	settings  = { 1 , 1 , 0 } ;
	public static int     	rotateMode    = 0 ;
	public static int 		screenId  = 1 ;
	/**
	 * Set by key handling and consumed on the next play-mode repaint, then reset to -1, which
	 * means no action.
	 */
	private int 			pendingAction    = -1 ;
	private int				originX = 0 , originY = 0 ;
	private int				stageNo = 0 , levelNo = 0 ;
	public static int 		blinkPhase = 0 , blinkTimer = 0 ;
	public static boolean advanced = false ;
	public int 				hudMargin = 0 ;
	
	private int [] 			cheatCode = {54,48,53,53,51,56} ;
	private int 			cheatPos = 0 ;
	private boolean 		cheatUnlocked = false ;
	public static byte [] 	defaultSave = { 1 , 1 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 , 0 } ;  
	private int [] 			stageModes = { 0 , 0 , 1 , 1 , 1 } ;
	/**
	 * Each row maps a device key code to a logical code. Rows holding 0 are filled from the
	 * config, so the arrow keys give the same codes 0 to 3 as keys 6, 4, 2 and 8.
	 */
	private static int [][] keyMap = { {Canvas.KEY_NUM6 ,	 0} , 
									   {Canvas.KEY_NUM4 ,	 1} , 
									   {Canvas.KEY_NUM2 ,	 2} , 
									   {Canvas.KEY_NUM8 ,	 3} , 
									   {0 ,		 	 0} ,
									   {0 ,		 	 1} ,
									   {0 ,		 	 2} , 
									   {0 ,		 	 3} , 
									   {Canvas.KEY_NUM5 ,	 4} ,
								       {0 ,		 	 5} ,
								       {0 ,		 	 4} ,
								       {0 ,		 	 6} } ;
	/**
	 * Indexed by settings[2] and then by the logical code. In rotated mode the directions are
	 * remapped, so code 0 becomes action 2 and code 2 becomes action 1.
	 */
	private int [][] 		actionLayouts = { { 0 , 1 , 2 , 3 , 4 , 5 , 6 } , 
										 { 2 , 3 , 1 , 0 , 4 , 5 , 6 } } ;
	/**
	 * Indexed by stageNo + levelNo * 8, so the 24 rows cover 3 levels of 8 stages each. Each row
	 * is handed whole to the StageBoard.
	 */
	private int [][]		levelTable   = { {4,3,300,10}, {4,5,300,10}, {4,5,300,10} , {5,5,300,10} , {5,5,300,10},
											 {5,10,300,10}, {5,10,300,10}, {5,10,300,10}, {5,10,300,10},{5,10,300,15},
								  		     {5,10,180,15}, {5,15,180,15}, {5,15,180,15}, {5,15,180,15},{5,15,180,15},
								  			 {5,20,180,15}, {5,20,180,20}, {5,30,180,20}, {5,30,120,20},{5,30,120,20},
								  			 {5,30,120,20}, {5,30,120,20},{5,30,120,20},{5,30,120,20}
							     		} ;
	/**
	 * Each level's row holds the current stage, the highest stage reached, and the menu screen
	 * shown after a stage ends.
	 */
	private int [][]		levelProgress = { {0,2,28} , {0,4,29}, {0,6,30} } ;
	
	public GameScreen(gameMIDlet midlet){
		super() ;
		this.midlet = midlet ;
		loadConfig() ;
	} 
	/**
	 * Any failure while reading the config is swallowed, so the keys and sizes after the failing
	 * call keep their defaults.
	 */
	private void loadConfig(){
		ConfigFile cfg = null ;
		try{
			cfg = new ConfigFile("/cfg.d" , false) ;
			rotateMode = cfg.getInt("ISROTATE" , 0) ;
			loadSounds("SOUND_PRIORITY") ;
			keyMap[9][0] = cfg.getInt("SOFT1" ,-6) ;		//L-softkey
			keyMap[11][0] = cfg.getInt("SOFT2",-7) ;	//R-softkey
			keyMap[10][0] = cfg.getInt("SOFT3" ,-5) ;	//initiative-key
			keyMap[6][0] = cfg.getInt("KEYARROWUP" ,-1) ;	//arrowkeys
			keyMap[7][0] = cfg.getInt("KEYARROWDOWN" ,-2) ;	
			keyMap[5][0] = cfg.getInt("KEYARROWLEFT" ,-3) ;
			keyMap[4][0] = cfg.getInt("KEYARROWRIGHT" ,-4) ;
			MainCanvas.stageId = cfg.getInt("STAGE" , 1) ;
			// STAGE is 1-based, so a STAGE value of 3 selects stageModes[2], which is 1.
			StageBoard.boardType = stageModes[ MainCanvas.stageId - 1 ] ;
			int height = cfg.getInt("HEIGHT",-1) ;
			if ( height != -1 ) MainCanvas.screenHeight = height ;
		}catch(Exception e){}
		cfg = null ;
		renderer = new StageRenderer("m.n") ;
		renderer.initParticles() ;
		// Progress is loaded before setSound because setSound reads settings[0].
		loadProgress() ;
		setSound(0 , settings[0] == 1 ) ;
		startThread() ;
	}
	/**
	 * Runs on every repaint, so it also drives the game logic. In play mode it paints the board,
	 * applies the pending action, plays effects and handles a finished stage. In menu mode it
	 * toggles blinkPhase every fourth frame.
	 */
	public void drawScreen(Graphics g){
		try{
			g.setColor(0) ;
			g.fillRect(0 , 0 , screenWidth , screenHeight) ;
			if ( ! running ) return ;
			if ( StageRenderer.stageType == MODE_PLAY ){
				board.paint(g,originX,originY) ;
				drawHud(g) ;
				board.processInput(pendingAction) ;
				pendingAction = -1 ;
				byte [] curr = board.drainEvents() ;
				// A value of -56 from drainEvents means no vibration or sound this frame.
				if ( settings[1] == 1  && curr[1] != -56 ){
					vibrate(midlet) ;
				}
				if ( settings[0] == 1 && curr[0] != -56 ){
					setSound(curr[0] , settings[0] == 1 ) ;
				}
				if ( ! board.ready )
					drawPanel(g , 0 ) ;
				else if(  board.finished == 1 ){
					drawPanel(g , 1 ) ;
				}
				else if( board.finished == -1 ){
					drawPanel(g , 2 ) ;
				}
				// A finished stage is applied only once: the state is cleared below, and the board
				// is dropped by resetStage.
				if ( board.finishedState != 0 ){
					// A longer timer of 57 is used when a win lands on an odd stage or a loss on
					// an even one, within stages 1 to 7. For example, winning stage 3 gives timer
					// 57 and step 1, and the stage then becomes 4.
					if ( board.finishedState == 1 && levelProgress[levelNo][0]%2 == 1   ||
						 board.finishedState == -1 && levelProgress[levelNo][0]%2 == 0){
						if ( levelProgress[levelNo][0]>0 && levelProgress[levelNo][0]<8 ){
							renderer.timer       = 57 ;
							renderer.step    = board.finishedState ;
							blinkPhase = 1 ;
							blinkTimer = 0 ;
						}else
							renderer.timer 	  = 30 ;
					}else
							renderer.timer 	  = 30 ;
					if ( board.finishedState == 1 ){
						levelProgress[levelNo][0] ++ ;
						advanced  = true ;
					}else{
						advanced = false ;
					}
					// Keeps the stage from going below zero and raises the highest-reached value
					// to match. For example, stage 4 with a best of 3 sets the best to 4.
					if ( levelProgress[levelNo][0] < 0 ) levelProgress[levelNo][0] = 0 ;
					if ( levelProgress[levelNo][0] > levelProgress[levelNo][1] ) levelProgress[levelNo][1] = levelProgress[levelNo][0] ;
					saveProgress() ;
					screenId =  levelProgress[levelNo][2] ;
					// The selection advances once per two stages, so stage 4 selects entry 2.
					renderer.selection = levelProgress[levelNo][0]>>1 ;
					board.finishedState = 0 ;
					resetStage() ;
					renderer.loadImage((levelNo + 3) , (levelNo + 3)) ;
				}
			}else if ( StageRenderer.stageType == MODE_MENU ){
				if ( blinkTimer > 2 ){
					blinkPhase = 1 - blinkPhase ;
					blinkTimer = 0 ;
				}else
					blinkTimer ++ ;
				renderer.drawScreen(g, screenId) ;
			}
		}catch(Exception e){
			
		}
	}	
	/**
	 * Centres the 74 or 106 px HUD sprite along the screen's free axis and sets it hudMargin from
	 * the edge. It then draws the second frame clipped by the board's remaining progress.
	 */
	private void drawHud( Graphics g ){
		int x = 0 , y = 0 ;
		int [] sizes = { 74 , 106 } ;
		if ( settings[2] == 0 ){
			x = ( screenWidth - sizes[StageBoard.boardType] ) >> 1 ;
			y = screenHeight - hudMargin ;
			if ( StageBoard.boardType == 1 ) y -= 9 ;
		}else{
			x = hudMargin - 9 ;
			y = ( screenHeight - sizes[StageBoard.boardType] ) >> 1 ;
		}
		renderer.drawSprite(g, 14,0,x,y) ;
		// For example, a progress of 40 gives 60, and on boardType 0 that scales to 42. clipSize
		// is set back to -1 afterward so that later sprite draws are not clipped.
		renderer.clipSize = 100 - board.getProgress() ;
		if ( StageBoard.boardType == 0 ) renderer.clipSize = renderer.clipSize * 7 / 10 ;
		if ( renderer.clipSize > 1 ) 
			renderer.drawSprite(g,14,1,x,y) ;
		renderer.clipSize = -1 ;
	}
	/**
	 * Draws panel text over sprite 13, centred on the screen. Index 0 gets a four-entry suffix
	 * built from levelNo and stageNo; other indices leave out their last four entries.
	 */
	private void drawPanel(Graphics g , int index  ){
		int [] text = renderer.readAuxArray(index) ;
		int   len = text.length - 4 ;
		if ( index == 0 ){
			int start = text.length - 4 ;
			int [] suffix = new int [] { 255 , 52 + levelNo , 72 , 52 + stageNo } ;
			for( int i = 0 ; i < 4 ; i ++) 
				text[start + i] = suffix[i] ;
			len = text.length ;
		}
		if ( settings[2] == 1 ){
			int x = ( screenWidth - 23 ) >> 1 ;
			int y = ( screenHeight - 74 ) >> 1 ;
			// The first pass at 0,0 with the flag false comes before textWidth is read to centre
			// the second pass.
			renderer.drawItems(g,0,text,len,0,0,false) ;
			renderer.drawSprite(g, 13,0,x,y) ;	
			renderer.drawItems(g,0,text,len,( screenHeight - renderer.textWidth ) >> 1 ,
								 x + 7 , true ) ;
		}else{
			int x = ( screenWidth - 74 ) >> 1 ;
			int y = ( screenHeight - 23 ) >> 1 ;
			renderer.drawItems(g,0,text,len,0,0,false) ;
			renderer.drawSprite(g, 13,0,x,y) ;	
			renderer.drawItems(g,0,text,len,( screenWidth - renderer.textWidth ) >> 1,
								 y + 7,true) ;
		}
	}
	public void keyPressed(int keyCode){
		handleKey(keyCode) ;
	}
	public void keyReleased(int keyCode){
		
	}
	/**
	 * Unlock keys are checked first. The rest of the key code is turned into a logical code, and
	 * then into either a board action or a menu move.
	 */
	private void handleKey( int keyCode ){
		// typing the key sequence in cheatCode unlocks forcing a win (0) or a loss (9)
		if ( ! cheatUnlocked && cheatCode[cheatPos ++] == keyCode ){
			if ( cheatPos == cheatCode.length ) cheatUnlocked = true ;
		}else
			cheatPos = 0 ;
		if ( cheatUnlocked && board != null ){
			if( keyCode == Canvas.KEY_NUM0 ){
				board.finished =  1 ;
				return ;
			}
			if( keyCode == Canvas.KEY_NUM9 ){
				board.finished = -1 ;
				return ;
			}
		}
		int code  = -1 ;
		// Every row is scanned, so when two rows share a key code, the later row's code is the one
		// used.
		for( int i = 0 ; i < keyMap.length ; i ++  ){
			if ( keyMap[i][0] == keyCode   ){
				code = keyMap[i][1] ;
			}
		}
		if ( code == -1 ) return ;
		if ( StageRenderer.stageType == MODE_PLAY ){
			// For example, in rotated mode, logical code 3 becomes action 0.
			int action = actionLayouts[settings[2]][code] ;
			// Action 6 leaves play: it saves, shows screen 1 and rebuilds the stage, which clears
			// the board.
			if( action == 6 ){
				renderer.selection = 0 ;
				running = false ;
				saveProgress() ;
				setSound(0 , settings[0] == 1 ) ;
				screenId = 1 ;
				resetStage() ;
			}
			pendingAction = action ;
		}else if ( StageRenderer.stageType == MODE_MENU ){
			if ( screenId >= 25 ){
				// Selection advances only up to half the highest stage reached for that level, and
				// never past 4.
				if ( screenId <= 27 && ( code == 4 || code == 5 ) && renderer.selection < (levelProgress[screenId - 25][1]>>1) &&  renderer.selection < 4 ){
					renderer.selection ++ ;
				} 
				// Screens above 27 come from levelProgress[.][2]. A current stage above 7 restarts
				// the level from stage 0 at screen 19; otherwise the stored stage starts as level
				// screenId - 28.
				if ( screenId > 27 && ( code == 4 || code == 5 ) ){
					if ( levelProgress[levelNo][0] > 7 ){
						levelProgress[levelNo][0] = 0 ;
						renderer.selection = 0 ;
						renderer.loadImage(2 , 2) ;
						screenId = 19 ;
					}else{
						stopThread() ;
						int level = screenId -28 ;
						startLevel(levelProgress[level][0] , level) ;
					}
				}
				if ( screenId >= 25 && screenId <= 27 && code == 6 ){
					renderer.selection = 0 ;
					renderer.images[3] = renderer.images[4] = renderer.images[5] = null ;
					System.gc() ;
					renderer.loadImage(2 , 2) ;
				}
			}else if ( (screenId == 19 || screenId == 22) && code == 0 ){
				renderer.tableRow = 0 ;
				renderer.tableCol = 5 ;
			}else if ( (screenId == 20 || screenId == 23) && code == 0 ){
				renderer.tableRow = 2 ;
				renderer.tableCol = 5 ;
			}else if ( (screenId == 20 || screenId == 23) && code == 1){
				renderer.tableRow = 1 ;
				renderer.tableCol = 5 ;
			}else if ( (screenId == 21 || screenId == 24) && code == 1){
				renderer.tableRow = 3 ;
				renderer.tableCol = 5 ;
			}else if ( screenId  >= 22 && screenId <= 24 && ( code == 4 || code == 5 )){
				renderer.images[0] = null ;
				System.gc() ;
				int level = screenId - 22 ;
				renderer.loadImage(level+3 , level+3) ;
			}else if ( screenId >= 19 && screenId <= 21 && ( code == 4 || code == 5 ) ){
				renderer.images[0] = null ;
				System.gc() ;
				int level = screenId - 19 ;
				renderer.selection = levelProgress[level][0]>>1 ;
				renderer.loadImage(level+3 , level+3) ;
				renderer.timer = 30 ;
			}else if ( ( screenId == 1 || screenId == 2 ) && ( code == 4  || code == 5 ) ){
				renderer.images[0] = null ;
				System.gc() ;
				renderer.loadImage(2 , 2) ;
				renderer.lookupValue = 0 ;
				renderer.tableCol = -1 ;
			}else if ( screenId  >= 22 && screenId <= 24 &&  code == 6 ){
				renderer.images[2] = null ;
				System.gc() ;
				renderer.loadImage(0 , 0) ;
			}else if ( screenId ==  4 && ( code == 4  || code == 5 )){
				renderer.images[0] = null ;
				System.gc() ;
				renderer.loadImage(1 , 1) ;
			}else if ( screenId  >= 12 && screenId <= 18 &&  code == 6){
				renderer.images[1] = null ;
				System.gc() ;
				renderer.loadImage( 0 , 0) ;
			}
			// params[7] takes priority over the key's own target. A value of 255 means no target.
			if ( ( code != -1 && renderer.params[code] != 255 ) ||
				 (  renderer.params[7] != 255 )      ){
				if ( renderer.params[7] != 255 ){
					screenId = renderer.params[7] ;
				}else{
					if ( renderer.params[code]  == 102 ||
						 renderer.params[code]  == 103 ||
						 renderer.params[code]  == 104  ){
						// Param values 102, 103 and 104 flip settings[0], [1] and [2]. For
						// example, 103 flips vibration from 1 to 0.
						settings[renderer.params[code]  - 102] = 1 - settings[renderer.params[code]  -102] ;
						// Without ISROTATE in the config, the rotated layout cannot stay turned
						// on.
						if ( renderer.params[code] == 104 && rotateMode == 0 )
							settings[2] = 0 ;
						saveProgress() ;
						setSound( 0 , settings[0] == 1 ) ;
						return ;
					}else if ( renderer.params[code] == 105  ){
						saveProgress() ;
						exitGame() ;
						return ;
					}
					if ( renderer.params[code] < 100  ) screenId =  renderer.params[code] ;
				}
			}
		}
	}
	private void resetStage(){
		stopThread() ;
		board = null ;
		renderer.load("m.n") ;
		startThread() ;
	}
	/**
	 * Centres the 8-cell board. With screenWidth 176, screenHeight 208 and cellSize 14, the normal
	 * layout gives originX (176-112)>>1 = 32, originY (208-112-9)>>1 = 43 and hudMargin (43-9)>>1
	 * = 17.
	 */
	private void startLevel(int stageNo , int levelNo){
		loadLevel(stageNo , levelNo ) ;
		// In rotated mode, width and height swap roles. The board area is 8 cells of cellSize, so
		// cellSize 14 spans 112 px.
		if ( settings[2] == 1 ){
			originX = (screenHeight - (StageBoard.cellSize<<3)) >> 1 ;
			originY = (screenWidth - (StageBoard.cellSize<<3)) >> 1 ;
			hudMargin = (originX - 9 ) >> 1 ;
		}else{
			originX = (screenWidth - (StageBoard.cellSize<<3)) >> 1 ;
			originY = (screenHeight - (StageBoard.cellSize<<3) - 9 ) >> 1 ;
			hudMargin = (originY - 9 ) >> 1 ;
		}
		// On screens 116 px tall or less, hudMargin is set to 200. It never goes below 9.
		if ( screenHeight <= 116 ) hudMargin = 200 ;
		if (  hudMargin < 9 )  hudMargin =  9 ;
		setSound(0 , false ) ;
		startThread() ;
	}
	private void loadLevel( int stageNo  , int levelNo ){
		this.stageNo = stageNo  ;
		this.levelNo = levelNo ;
		// For example, stage 3 of level 1 gives index 3 + 8 = 11.
		int levelIndex = stageNo  + (levelNo<<3) ;
		renderer.load("a.l") ;
		board = new StageBoard(this , renderer.readBlock(levelIndex) , levelTable[levelIndex]  ) ;
	}
	private void exitGame(){
		midlet.notifyDestroyed() ;
	}
	private synchronized void startThread(){
		running = true ;
		gameThread = new Thread( this ) ;
		gameThread.start() ;
	}
	/**
	 * Does not join or interrupt the thread. The old loop exits at its next check, once its
	 * current frame ends.
	 */
	private synchronized void stopThread(){
		running = false ;
		gameThread = null ;
	}
	/**
	 * Each pass repaints, waits for the paint to finish, and sleeps for the rest of frameDelay.
	 */
	public void run(){
		Thread thisThread = Thread.currentThread() ;
		try{
			while(thisThread == gameThread ){
				long startTime = System.currentTimeMillis() ;
				repaint(0,0,screenWidth,screenHeight) ;
				serviceRepaints() ;
				long elapsedTime = System.currentTimeMillis()-startTime ;
				// A frame that takes 30 ms waits 70 ms more. A frame that takes 100 ms or longer
				// skips the wait.
				if ( elapsedTime < frameDelay  ){
					synchronized(this){
						wait( frameDelay - elapsedTime ) ;
					}
				}
			}
		}catch ( InterruptedException e ) {}
	}
	/**
	 * Uses 3 settings bytes followed by a current/highest pair for each of the 3 levels. That is 9
	 * bytes, and the last 3 of the 12 stay zero.
	 */
	private byte [] packProgress(){
		byte [] rt = new byte [ 12 ] ;
		int p = 0 ;
		for( int i = 0 ; i < 3 ; i ++ ) rt[p ++] = (byte) settings[i] ;
		for( int i = 0 ; i < 3 ; i ++ ){
			rt[p++] = (byte)levelProgress[i][0] ;
			rt[p++] = (byte)levelProgress[i][1] ;
		}
		return rt ;
	}
	private void saveProgress(){
		RecordStore2 rs2 ;
		try{
			rs2  =	RecordStore2.getInstance() ;
			RecordStore2.openStore() ;
			byte [] sData = packProgress() ;
			if ( sData != null )
				rs2.saveRecord(1,new String(sData)) ;
			RecordStore2.closeStore() ;
		}catch(Exception e){
			
		}
	}
	private void loadProgress(){
		byte [] sData = null ;
		try{	
			RecordStore2 rs2 = RecordStore2.getInstance() ;
			RecordStore2.openStore() ;
			String s = rs2.readRecord(1) ;
			RecordStore2.closeStore() ;
			sData = s.getBytes() ;
		}catch( Exception e ){
		}
		
		// A failed read leaves sData null, and both that and a record shorter than 9 bytes fall
		// back to defaultSave: sound and vibration on, normal layout, all progress zero.
		if ( sData == null || sData.length < 9 ) sData = defaultSave ;
		int p = 0 ;
		for( int i = 0 ; i < 3 ; i ++ ) settings[i] = sData[p ++] ;
		for( int i = 0 ; i < 3 ; i ++ ){
			levelProgress[i][0] = sData[p ++] ;
			levelProgress[i][1] = sData[p ++] ;
		}
	}
}

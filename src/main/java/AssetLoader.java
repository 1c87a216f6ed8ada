/*
 * Loads a group of assets, or does one network request, on a background thread, then hands its
 * stage number to gameScreen.setScreen. Stage 12 loads the menu images, stage 90 loads the in-game
 * images, and both cut the hero sprite sheet into frames through PngBuilder. Both fill
 * GameScreen's static image fields only where they are still null, so images left over from
 * earlier work are reused. Between groups they step GameScreen.loadStep from 0 to 5, so other code
 * can read how far loading has got. Stage 43 submits the score and stage 70 sends an invite. Their
 * results go into gameScreen's requestFailed and message fields.
 */
import javax.microedition.lcdui.Image;

public final class AssetLoader extends Thread
{
    /**
     * Selects the work that run does and the screen it ends on; stage 43 rewrites it to 50 before
     * the hand-off.
     */
    public int stage;
    private final GameScreen gameScreen;

    public AssetLoader(GameScreen gameScreen, int stage) {
        this.gameScreen = gameScreen;
        this.stage = stage;
    }

    public final void run() {
        // This runs before each stage starts, so each load starts from whatever releaseImages
        // leaves in place.
        GameScreen.releaseImages();

        try {
            byte[] palette;
            byte[] pixels;
            if(this.stage == 12) {
                GameScreen.sleepMillis(1000);
                if(GameScreen.splashImg != null) {
                    // The splash cover is only shown before the menu, so it is dropped here to
                    // free memory.
                    GameScreen.splashImg =  null;
                }

                GameScreen.loadStep = 0;
                if(GameScreen.titleImg ==  null) {
                    GameScreen.titleImg =  Image.createImage("/Title.i");
                }

               // Builds only 4 frames: calls 0 to 3 of the 39×36 sheet with 11 palette colours, no
               // transform and transparentCount 0, so palette entry 0 is transparent. If stage 90
               // runs later and the array is still held, the null check means it keeps these 4
               // frames and does not build 10.
               if(GameScreen.ratFrames == null) {
                       GameScreen.ratFrames = new Image[4];
       							  palette = PngBuilder.readResource("/Hero.p");
           							pixels = PngBuilder.readResource("/Hero.d");
   
                    		for(int i = 0; i < 4; ++i) {
                      	  GameScreen.ratFrames[i] = PngBuilder.createSpriteImage(39, 36, 11,
												pixels,
												palette,
												0, 0, i, 0);
                        }
                }

                GameScreen.loadStep = 1;
          if(GameScreen.chefImg == null) {
                    GameScreen.chefImg =  Image.createImage("/Chef.i");
                }

                if(GameScreen.soundIconImg == null) {
                    GameScreen.soundIconImg =  Image.createImage("/ui/radio.i");
                }

              
                if(GameScreen.scoresIconImg  == null) {
                    GameScreen.scoresIconImg  =  Image.createImage("/ui/win.i");
                }

          if(GameScreen.exitIconImg == null) {
                    GameScreen.exitIconImg =  Image.createImage("/ui/quit.i");
                }

              
                if(GameScreen.exitAnimImg  == null) {
                    GameScreen.exitAnimImg  =  Image.createImage("/ui/quitboard.i");
                }

                GameScreen.loadStep = 2;
               if(GameScreen.bannerImg  == null) {
                    GameScreen.bannerImg  =  Image.createImage("/Background.i");
                }

                if(GameScreen.helpIconImg == null) {
                    GameScreen.helpIconImg =  Image.createImage("/ui/helptop.i");
                }

          
                if(GameScreen.inviteIconImg  == null) {
                    GameScreen.inviteIconImg  =  Image.createImage("/ui/invite.i");
                }

                if(GameScreen.scoresAnimImg == null) {
                    GameScreen.scoresAnimImg =  Image.createImage("/ui/winhead.i");
                }

                GameScreen.loadStep = 3;

                if(GameScreen.aboutIconImg == null) {
                    GameScreen.aboutIconImg =  Image.createImage("/ui/about.i");
                }

          if(GameScreen.speakerImg == null) {
                    GameScreen.speakerImg =  Image.createImage("/ui/onoff.i");
                }

                if(GameScreen.digitsImg == null) {
                    GameScreen.digitsImg =  Image.createImage("/Numbers.i");
                }

                if(GameScreen.helpAnimImg == null) {
                    GameScreen.helpAnimImg =  Image.createImage("/ui/helpbottom.i");
                }

                if(GameScreen.inviteWordImg == null) {
                    GameScreen.inviteWordImg =  Image.createImage("/ui/inviteword.i");
                }

                GameScreen.loadStep = 4;

                if(GameScreen.noteImg == null) {
                    GameScreen.noteImg =  Image.createImage("/ui/music.i");
                }

                if(GameScreen.floorImg == null) {
                    GameScreen.floorImg =  Image.createImage("/Road.i");
                }

                // The sizes are read once here so drawing code can use them without asking the
                // images each time; this needs bannerImg and floorImg loaded, or it throws into the
                // outer catch.
                GameScreen.bannerW =  GameScreen.bannerImg.getWidth();
                GameScreen.bannerH =  GameScreen.bannerImg.getHeight();
                GameScreen.floorH = GameScreen.floorImg.getHeight();
                GameScreen.loadStep = 5;
            } else if(this.stage == 90) {
                GameScreen.sleepMillis(1000);
                GameScreen.loadStep = 0;
               if(GameScreen.bgImg == null) {
                    // An empty 312×128 image with its own Graphics is kept so other code can draw
                    // into it offscreen.
                    GameScreen.bgImg = Image.createImage(312, 128);
                    GameScreen.bgGraphics = GameScreen.bgImg.getGraphics();
                }

              if(GameScreen.largeWordImg == null) {
                    GameScreen.largeWordImg =  Image.createImage("/LargeWord.i");
                }
									GameScreen.loadStep = 1;
              if(GameScreen.pinImg  == null) {
                    GameScreen.pinImg  =  Image.createImage("/Chop.i");
                }

          if(GameScreen.bigSplatImg == null) {
                    GameScreen.bigSplatImg =  Image.createImage("/Lose2.i");
                }

              if(GameScreen.splatImg == null) {
                    GameScreen.splatImg =  Image.createImage("/Lose1.i");
                }
										
										GameScreen.loadStep = 2;
	   if(GameScreen.bgLayer2Img == null) {
                    GameScreen.bgLayer2Img =  Image.createImage("/Windows.i");
                }
									
           // chefImg is also loaded by stage 12; the null check avoids loading it twice.
           if(GameScreen.chefImg == null) {
                    GameScreen.chefImg =  Image.createImage("/Chef.i");
                }
													
	if(GameScreen.chefAttackImg == null) {
                    GameScreen.chefAttackImg =  Image.createImage("/Chef2.i");
                }

								   if(GameScreen.itemImg == null) {
                    GameScreen.itemImg =   Image.createImage("/Item.i");
                }
										
											if(GameScreen.tableImg == null) {
                    GameScreen.tableImg =Image.createImage("/Table.i");
                }
									
										GameScreen.loadStep = 3;
									  if( GameScreen.bgLayer1Img == null) {
                    GameScreen.bgLayer1Img =Image.createImage("/Lights1.i");
                }
                // The 10 frames map as follows: 0 to 6 are sheet frames 0 to 6. Frame 7 is sheet
                // frame 6 drawn with transform 4, which reverses each row so the frame is mirrored
                // left to right. Frames 8 and 9 are sheet frames 7 and 8 (i - 1). So sheet frames
                // 0 to 8 are all used, plus one mirrored copy.
                if(GameScreen.ratFrames == null) {
                        GameScreen.ratFrames = new Image[10];
    							      palette = PngBuilder.readResource("/Hero.p");
       							pixels = PngBuilder.readResource("/Hero.d");

                        for(int i = 0; i < 10; ++i) {
                          	if(i < 7) {
                                GameScreen.ratFrames[i] =
                                      PngBuilder.createSpriteImage(
																							39, 36, 11, pixels, palette, 0, 0, i, 0);
                            } else if(i == 7) {
                                GameScreen.ratFrames[7]
                                        = PngBuilder.createSpriteImage(
																									39, 36, 11, pixels, palette, 0, 4,
                                          	6, 0);
                            } else {
                                GameScreen.ratFrames[i] =
                                        PngBuilder.createSpriteImage(
																									39, 36, 11, pixels, palette, 0, 0, i - 1, 0);
                            }
                        }
                    }
										
										GameScreen.loadStep = 4;
 if(GameScreen.digitsImg == null) {
         GameScreen.digitsImg = Image.createImage("/Numbers.i");
                }

                if(GameScreen.floorImg == null) {
                    GameScreen.floorImg =  Image.createImage("/Road.i");
                }

     if(GameScreen.bgLayer3Img == null) {
                    GameScreen.bgLayer3Img =  Image.createImage("/Lights2.i");
		}

if(GameScreen.topPanelImg == null) {
             GameScreen.topPanelImg = Image.createImage("/TopPanel.i");
                }


if(GameScreen.shadowImg == null) {
                    GameScreen.shadowImg =Image.createImage("/Shadow.i");
                }
										
	if(GameScreen.digitSlotImg == null) {
                    GameScreen.digitSlotImg =  Image.createImage("/ScoreBox.i");
                }
														
		if(GameScreen.jellyImg == null) {
       GameScreen.jellyImg   =Image.createImage("/Jelly.i");
                }

                if(GameScreen.bottleImg == null) {
                    GameScreen.bottleImg =  Image.createImage("/Bottle.i");
                }

                // These widths and heights come from images loaded just above, so any failed load
                // before here skips them and the rest of the stage.
                GameScreen.jellyWidth = GameScreen.jellyImg.getWidth();
                GameScreen.bottleWidth = GameScreen.bottleImg.getWidth();
                GameScreen.tableW = GameScreen.tableImg.getWidth();
                GameScreen.tableH  = GameScreen.tableImg.getHeight();
								
							GameScreen.loadStep = 5;	
							
			} else if(this.stage == 43) {
                try {
                    // submitScore sends the points still to submit and 5. It answers with a table
                    // in which [0][0] is "true" on success and [0][1] is a message.
                    this.gameScreen.scoreTable =this.gameScreen.overlay.submitScore(this.gameScreen.progress.pointsToSubmit, 5);
                    if(this.gameScreen.scoreTable[0][0].equals("true")) {
                        this.gameScreen.requestFailed = false;
                        // The points are cleared before saving so the same points are not sent
                        // again. The returned table is stored as the saved score table.
                        this.gameScreen.progress.pointsToSubmit =0;
                       this.gameScreen.progress.save(GameScreen.score,
																GameScreen.unlockedLevels, this.gameScreen.scoreTable);
                    } else {
                       // On a refusal the reply's message is shown until a key is pressed.
                       this.gameScreen.requestFailed = true;
                       this.gameScreen.message = this.gameScreen.scoreTable[0][1];
                    }
                } catch (Exception e) {
                   this.gameScreen.requestFailed = true;
                   this.gameScreen.message = GameScreen.texts[7];
                }

                // After a submit, control always goes to screen 50, whatever the outcome.
                this.stage = 50;
            } else if(this.stage == 70) {
                try {
                    // The invite reply uses the same form as the score reply: [0][0] is "true"
                    // when it was accepted, and [0][1] is a message that is shown either way.
                    String[][] result = this.gameScreen.overlay.sendInvite(this.gameScreen.midlet.playerName, this.gameScreen.midlet.inviteText);
                   this.gameScreen.requestFailed = true;
                    if(result[0][0].equals("true")) {
                       this.gameScreen.requestFailed = false;
                    }

                   this.gameScreen.message = result[0][1];
                } catch (Exception e) {
                  this.gameScreen.requestFailed = true;
                  this.gameScreen.message = GameScreen.texts[7];
                }
            }
        } catch (Exception e) {
        }

       // This runs even if loading threw an error, which the outer catch swallowed; the screen
       // then changes with some images possibly still null.
       this.gameScreen.setScreen(this.stage);
    }
}

/*
 * Shows the opening logo animation, then a cover image with a progress bar, on a full-screen
 * canvas. run, on the thread MainMidlet starts, moves logoSpread down to 0, waits, then moves it
 * up to 24, repainting about every 83 ms. When that ends it creates the game screen and switches
 * it to screen 11. While the logo is shown, paint draws eight copies spread by logoSpread; after
 * loaded is set it shows the cover and a bar that is filled by advanceProgress.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas implements Runnable {
    public MainMidlet midlet;
    public Image logo;
    public Thread thread;
    public int progress;
    public int logoSpread;
    public boolean spreading;
    public boolean loaded;

    public SplashCanvas(MainMidlet midlet) {
        this.progress = 0;
            this.logoSpread = 12;
        this.spreading = false;
       this.loaded = false;
        this.midlet = midlet;

        try {
            if(this.logo == null) {
                    // Load failures are swallowed, so logo or splashImg can stay null.
                    this.logo = Image.createImage("/CompanyLogo.i");
            }

               if(GameScreen.splashImg == null) {
                    GameScreen.splashImg =Image.createImage("/Cover.i");
               }
            } catch (Exception e) {
            }

        this.setFullScreenMode(true);
    }

    public final void paint(Graphics g) {
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            // Anchor 17 is HCENTER|TOP and 33 is HCENTER|BOTTOM, so every image is centred on x =
            // 88.
            if(this.loaded) {
                   g.drawImage(GameScreen.splashImg, 88, 0, 17);
                   g.setColor(0, 0, 0);
                   g.drawRect(0, 0, this.getWidth() - 1, this.getHeight() - 1);
                   g.fillRect(this.getWidth() / 2 - 52, this.getHeight() - 15, 104, 9);
                   g.setColor(255, 255, 255);
                   g.fillRect(this.getWidth() / 2 - 51, this.getHeight() - 14, 102, 7);
                   g.setColor(155, 155, 155);
                   // progress runs from 0 to 100, so the grey fill fits the 102-pixel white box,
                   // with 1 pixel to spare on each side.
                   g.fillRect(this.getWidth() / 2 - 50, this.getHeight() - 13, this.progress, 5);
            } else if(this.logoSpread <= 18) {
               g.drawImage(this.logo, 88 - this.logoSpread, 110 + this.logo.getHeight() / 2, 33);
               g.drawImage(this.logo, 88 + this.logoSpread, 110 + this.logo.getHeight() / 2, 33);
               g.drawImage(this.logo, 88, 110 + this.logo.getHeight() / 2 - this.logoSpread, 33);
               g.drawImage(this.logo, 88, 110 + this.logo.getHeight() / 2 + this.logoSpread, 33);
               g.drawImage(this.logo, 88 - this.logoSpread, 110 + this.logo.getHeight() / 2 - this.logoSpread, 33);
               g.drawImage(this.logo, 88 - this.logoSpread, 110 + this.logo.getHeight() / 2 + this.logoSpread, 33);
               g.drawImage(this.logo, 88 + this.logoSpread, 110 + this.logo.getHeight() / 2 - this.logoSpread, 33);
               g.drawImage(this.logo, 88 + this.logoSpread, 110 + this.logo.getHeight() / 2 + this.logoSpread, 33);
            }
        }

        public final void run() {
            boolean current;

            // Phase one runs only while spreading is false. From 12 it takes 12 steps of 83 ms to
            // reach 0, then holds that frame for 2 seconds.
            for(current = this.spreading; !current; current = this.spreading) {
                --this.logoSpread;
                if(this.logoSpread <= 0) {
                        this.logoSpread = 0;
                        this.repaint();
                        GameScreen.sleepMillis(2000);
                      this.spreading = true;
                }

               this.repaint();
               GameScreen.sleepMillis(83);
            }

            // Phase two counts logoSpread from 0 up to 24. Reaching 24 clears spreading, which
            // ends the loop, and sets loaded, which turns on the progress display.
            while(current) {
                ++this.logoSpread;
                if(this.logoSpread >= 24) {
                        this.logoSpread = 24;
                        this.spreading = false;
                      this.loaded = true;
                }

              this.repaint();
              GameScreen.sleepMillis(83);
              current = this.spreading;
            }

               // The game screen is only created after the animation ends, so the midlet has no
               // gameScreen until then.
               this.midlet.gameScreen = new GameScreen(this.midlet);
               this.midlet.gameScreen.switchScreen(11);
            System.gc();
        }

        /**
         * Ten calls fill the bar. serviceRepaints makes the paint happen at once, even when the
         * caller is busy loading.
         */
        public final void advanceProgress() {
            if(this.progress < 100) {
                  this.progress = this.progress + 10;
            }

         this.repaint();
         this.serviceRepaints();
        }
    }

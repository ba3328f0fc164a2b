/*
 * Runs a menu-driven portal around a game: create() builds one shared instance, which loads saved
 * settings from a record store, counts the launch, and shows one of four main-menu variants chosen
 * by the premium and adsEnabled flags. Every screen goes through showScreen, which routes its
 * commands to commandAction, and that method branches on the integer state field set by whichever
 * show method ran last. Network work (fetching ads, checking activation, sending an SMS) and the
 * sponsor countdown run in run() on a new thread, which also picks its task from state. Each show
 * method therefore sets state before starting the thread, and run() checks state again afterwards
 * so that results the user has cancelled are dropped. Links open through platformRequest, and an
 * accepted key clears adsEnabled and saves it so that later launches skip the ads.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/** This class handles description, purchasing, distribution, feedback, etc... */
public final class RatingMidlet implements CommandListener, Runnable {

    //	Application-level commands
    private static final Command okCommand      = new Command("OK", Command.OK, 0);
    /**
     * Added to the sponsor list only once run() finishes its five-second countdown, so the user
     * cannot leave that screen through it earlier.
     */
    private static final Command continueCommand = new Command("Continue", Command.OK, 0);
    /**
     * Used on every form and text box; in most states commandAction treats any command other than
     * okCommand as this one and returns to a menu.
     */
    private static final Command cancelCommand  = new Command("Cancel", Command.CANCEL, 1);
    private static final Command buyCommand     = new Command("Buy Now!", Command.OK, 0);
    private static final Command exitCommand	= new Command("Exit", Command.CANCEL, 1);
	
    
	/**
	 * The arrays are shown by showMainMenu, and commandAction picks the same array again from
	 * premium and adsEnabled to turn the selected index back into a label, so both places must
	 * keep the same order and the same selection expression.
	 */
	private static final String[] menuFull = {"Play", "Purchase Game", "Rate It [link]", "Tell-A-Friend", "More Free Games", "Premium Games", "Cool Stuff [link]", "Latest Version? [link]", "Exit"};
    private static final String[] menuFree = {"Play", "Rate It [link]", "Tell-A-Friend", "More Free Games", "Premium Games", "Cool Stuff [link]", "Exit"};
    private static final String[] menuPremiumFull = {"Exit", "Purchase Game", "Rate It [link]", "Tell-A-Friend", "More Free Games", "Premium Games", "Cool Stuff [link]", "Latest Version? [link]"};
    private static final String[] menuPremium = {"Exit", "Rate It [link]", "Tell-A-Friend", "More Free Games", "Premium Games", "Cool Stuff [link]"};
    private static final String[] friendMenu = {"Send SMS", "Send Email", "Back"};
    private static final String[] buyMenu = {"Pay On Phone [link]", "Pay Online", "Activate (after payment)", "Why Pay?", "Payment Help", "Back"};
    private static final String[] activateMenu = {"Auto-Activate [network]", "Enter Key Manually", "Back"};
    private static final String[] categoryMenu = {"Featured Games [link]", "New Games [link]", "Top Rated Games [link]", "Popular Games [link]", "Categories/Features [link]", "Search [link]", "Online Games [link]", "Back"};
    /**
     * Index-aligned with the first seven entries of categoryMenu, whose eighth entry, Back, is
     * handled before any lookup; each path already holds a '?', so commandAction appends more
     * parameters with '&'.
     */
    private static final String[] categoryUrls =
    {
        "/wapdir/Applications/Games/?sort=Featured",
        "/wapdir/Applications/Games/?sort=New",
        "/wapdir/Applications/Games/?sort=Rating",
        "/wapdir/Applications/Games/?sort=Popularity",
        "/wap/filters.html?ptype=Application&rcat=Games",
        "/wap/index.html?gnor=",
        "/wap/online.html?gnor="
    };

    // Application states
    private int state;	// 0==welcome screen1, 1==exit menu, 2==main menu, 3 == SMS queued, 4 == SMS enter screen, 5 == Email form, 6 == free games, etc...
    /**
     * Cast to App in launchGame and notifyApp, so create() must receive that subclass.
     */
    private MIDlet midlet;
    /**
     * -1 means no record id is known yet; saveState then adds a record and keeps the returned id
     * for later replacements.
     */
    private int recordId;
    /**
     * Generated on first run, then loaded from the record store; it is sent as a parameter in most
     * outgoing links.
     */
    private String userId;
    /**
     * Range 0 to 9998 when generated; it feeds both the expected activation key and the payment
     * code.
     */
    private int seed;

    /** Do we show only WML content, or interstitial ads? */
    public static boolean adsEnabled = true;

    // Internal variables
    private int playCount;
    /**
     * Persisted so that the email form can pre-fill its From field on later visits.
     */
    private String senderEmail;
    /**
     * Loaded from the exiting flag of the previous run, which is the first boolean saveState
     * writes.
     */
    private boolean exitedLastRun;
    private boolean exiting;
    private boolean sponsorsShownLastRun;
    /**
     * Set once any command reaches the sponsor screen (state 12), then saved; it is read back next
     * launch as sponsorsShownLastRun.
     */
    private boolean sponsorsShown;

    /** Message shown in an alert before the next screen. */
    private String pendingMessage;
    /**
     * Passed to the alert in showScreen and cleared together with pendingMessage, so each image
     * goes with a single alert.
     */
    private Image alertImage;

    /** Singleton RatingMidlet, that is instanceized on demand. */
    private static RatingMidlet instance = null;

    /** Selects the menu variant that starts with Exit. */
    private boolean premium;
    /**
     * Written by commandAction before the SMS thread starts, and read by that thread.
     */
    private String phoneNumber;
    /**
     * Cleared when the user cancels the wait screen; the SMS thread still finishes, but it shows a
     * result only while this flag is true.
     */
    private boolean sendingSms;
    /**
     * Kept in a field so that the countdown thread can change the title of the list and add the
     * Continue command to it.
     */
    private List sponsorList;
    private String[] adTitles;
    /**
     * Parallel to adTitles: entry i is the link opened when sponsor i is selected.
     */
    private String[] adUrls;

    /**
     * Enters the expected key (3 * productId + 2 * seed) and several product links.
     */
    private int productId = 3882;
    /**
     * Sent as a referrer in links and included in the payment code; for example, seed 100 gives
     * 29037 * 2 + 100 * 3 = 58374.
     */
    private int instanceId = 29037;

    /** Creates singleton instance of RatingMidlet, and shows the main menu if ads are enabled.
     * @return 0 if ads are disabled, 1 if the main menu was shown, 2 if create() called more than once
     */
    public static int create(MIDlet midlet)
    {
        // A second call returns without touching the existing instance or the current screen.
        if (instance != null)
        {
            return 2;
        }

        // Creating the singleton
        instance = new RatingMidlet(midlet);

        // If ads are enabled, show the main menu
        if (adsEnabled)
        {
            // Non-premium menus start with Play, so this path offers the game itself.
            instance.premium = false;
            instance.showMainMenu();
            return 1;
        }
        else
        {
            return 0;
        }
    }

    /** This methods decides whether to start the app or to show the menu. */
    public static boolean showMenuOrAds(boolean launchGame)
    {
        // Only a false argument shows anything: premium menus, after ads if ads are enabled. A
        // true argument shows nothing and returns false.
        if (!launchGame)
        {
            instance.premium = true;
            if (adsEnabled)
            {
                instance.showAds();
            }
            else
            {
                instance.showMainMenu();
            }
            return true;
        }

        if (!launchGame)
        {
            instance.finish();
        }
        
        return false;
    }

	/** Shows the ads, or the main menu if ads are disabled. */
	public static boolean showNextScreen()
	{
		// Same as the false branch of showMenuOrAds; premium also makes the sponsor screen's
		// Continue return to the menu instead of launching the game.
		instance.premium = true;
		if (adsEnabled)
		{
			instance.showAds();
		}
		else
		{
			instance.showMainMenu();
		}
		
		return true;
	}

    /**
     * Sets defaults that hold on first run, then overwrites them from storage and records one more
     * launch.
     */
    private RatingMidlet(MIDlet midlet)
    {
        state = 0;
        recordId = -1;
        this.userId = "";
        seed = 0;
        this.playCount = -1;
        senderEmail = "";
        exitedLastRun = true;
        exiting = false;
        sponsorsShownLastRun = true;
        sponsorsShown = false;
        premium = false;
        sendingSms = false;

        // Store the midlet
        this.midlet = midlet;

        // Try loading the persistent state...
        try
        {
            // On first run loadState creates the store, user id and seed, so the increment below
            // turns playCount from -1 into 0.
            loadState();
            // Both flags are already false from the defaults above, so the loaded values are kept
            // only in the LastRun fields.
            if (exitedLastRun || sponsorsShownLastRun)
            {
                exiting = false;
                sponsorsShown = false;
            }

            // Counts this launch; showAds compares it with 3 to decide whether to skip the notice.
            playCount++;
            // Any exception from loading or saving is swallowed, and the app runs with whatever
            // fields were set before the failure.
            saveState();
        }
        catch (Exception e1)
        {
        }
    }

    /** This shows the main menu. */
    private void showMainMenu()
    {
        // Set before the list is shown so that its SELECT_COMMAND reaches the main-menu branch of
        // commandAction.
        state = 2;
        // premium selects the variants that start with Exit; adsEnabled selects the larger
        // variants, which add Purchase Game and the version-check link.
        String[] list = (premium) ? ((adsEnabled) ? menuPremiumFull : menuPremium) : ((adsEnabled) ? menuFull : menuFree);
        // An IMPLICIT list fires List.SELECT_COMMAND as soon as an item is picked, which is the
        // only command the main-menu branch acts on.
        List menu = new List("GamePortal", Choice.IMPLICIT, list, null);
        menu.setFitPolicy(Choice.TEXT_WRAP_ON);
        showScreen(menu);
    }

    /** Call this on an exit player-command! We want the app to exit! */
    private final void finish()
    {
        // Written first by saveState and read back on the next launch as exitedLastRun.
        exiting = true;
        try
        {
            saveState();
        }
        catch (Exception e1)
        {
        }

        // Lets create() build a fresh instance; the static showMenuOrAds and showNextScreen use
        // instance directly, so they need create() to run again after this.
        instance = null;
    }

    /** Saves application state.
     * @see #loadState()
     */
    private final void saveState() throws Exception
    {
        // Streams for writing state
        ByteArrayOutputStream baos = null;
        // The writes below must keep the same order and types as the reads in loadState, because
        // the record carries no field names.
        DataOutputStream outputDataStream = null;

        // The pointer to the record store itself
        RecordStore recordStore = null;

        // Attempt to perform saving
        try
        {

            // Open the output-streams...
            baos = new ByteArrayOutputStream();
            outputDataStream = new DataOutputStream(baos);

            // Perform the actual writing itself!
            outputDataStream.writeBoolean(exiting);		// The user has exited the game
            // The seven fields that follow are, in order: exiting, sponsorsShown, userId, seed,
            // adsEnabled, playCount and senderEmail.
            outputDataStream.writeBoolean(sponsorsShown); // Whether the sponsor's page has been shown

            // The user-id
            outputDataStream.writeUTF(userId);

            // Write the seed
            outputDataStream.writeInt(seed);

            // Ads enabled?
            outputDataStream.writeBoolean(adsEnabled);

            // Number of plays
            outputDataStream.writeInt(playCount);

            // Save the sender's email
            outputDataStream.writeUTF(senderEmail);

            // The bytes are taken before the streams are closed; the record holds only this
            // buffer.
            byte[] outputBuffer = baos.toByteArray();

            // Close the streams...
            baos.close();
            // The record store name is shared with loadState, and true creates the store if it
            // does not exist.
            outputDataStream.close();

            // Try opening the record store
            recordStore = RecordStore.openRecordStore("kal_fp2", true); // open or create

            // If a record doesn't exist, add it. Otherwise, replace it.
            if (recordId == -1)
            {
                // The returned id is kept so that later saves in this run replace this record
                // instead of adding another.
                recordId = recordStore.addRecord(outputBuffer, 0, outputBuffer.length);
            }
            else
            {
                // Overwrites the whole record with the newly serialized buffer.
                recordStore.setRecord(recordId, outputBuffer, 0, outputBuffer.length);
            }


        }
        finally
        {
            // Always close the record-store. Never throw an error, though
            try
            {
                // Closing happens even if serializing or writing failed; the original exception
                // still reaches the caller.
                if (recordStore != null)
                {
                    recordStore.closeRecordStore();
                }
            }
            catch (RecordStoreException e)
            {
                // Nothing to do here...
            }
        }
    }

    /**
     * Loads application state.
     * @see #saveState()
     */
    private final void loadState() throws Exception
    {
        // Streams for reading state from the record
        ByteArrayInputStream bais = null;
        // These fields are read in the order saveState wrote them: the two booleans first, then
        // userId, seed, adsEnabled, playCount and senderEmail.
        DataInputStream inputDataStream = null;

        // Record store...
        RecordStore recordStore = null;

        // Opening with false throws RecordStoreNotFoundException when no store exists, and that
        // exception is what marks a first run below.
        try
        {
            // Try to open our record-store, if it exists...
            recordStore = RecordStore.openRecordStore("kal_fp2", false); // don't create

            // No filter, comparator or tracking; the first id this yields becomes recordId, so
            // later saves replace that record.
            RecordEnumeration recordEnum = recordStore.enumerateRecords(
                                               null,
                                               null,
                                               false);

            // Skip if we don't have any records saved...
            if (recordEnum.numRecords() > 0)
            {
                // The key is always the first entry here
                recordId = recordEnum.nextRecordId();

                // Read the saved file into a byte array
                byte[] inputBuffer = recordStore.getRecord(recordId);

                // Streams...
                bais = new ByteArrayInputStream(inputBuffer);
                inputDataStream = new DataInputStream(bais);

                // Load data as it is needed here...
                exitedLastRun = inputDataStream.readBoolean();
                // adsEnabled is static, so the loaded value decides which menus appear and whether
                // create() shows the menu at all.
                sponsorsShownLastRun = inputDataStream.readBoolean();

                // Try to load the user-id here...
                userId = inputDataStream.readUTF();

                // Read the seed
                seed = inputDataStream.readInt();

                // Load the ads-enabled status
                adsEnabled = inputDataStream.readBoolean();

                // Load the play count
                playCount = inputDataStream.readInt();

                // Load the sender's e-mail
                senderEmail = inputDataStream.readUTF();
            }

            // Close the state-loading streams!
            bais.close();
            // Both streams are closed after reading.
            inputDataStream.close();
        }
        catch (RecordStoreNotFoundException rsnfe)
        {
            // First run... generate a pseudo-unique user-id and a seed here...
            userId = "" + System.currentTimeMillis() + "-" + (Math.abs(new Random().nextInt() % 9999));
            // Drawn from a separate Random, with the same range of 0 to 9998.
            seed = Math.abs(new Random().nextInt() % 9999);

            // Save here!
            saveState();
        }
        finally
        {
            // Always close the record-store. Never throw an error, though
            try
            {
                // The store is closed in every case; close errors are ignored so they cannot hide
                // the outcome of loading.
                if (recordStore != null)
                {
                    recordStore.closeRecordStore();
                }
            }
            catch (RecordStoreException e)
            {
                // Nothing to do here...
            }
        }
    }

    // Our interface methods
    public final void commandAction(Command command, Displayable displayable)
    {
        // Any exception thrown while handling a command ends in showError, which moves to state 1,
        // so the next OK exits the application.
        try
        {
            // Welcome screen pressed OK?
            if (state == 0)
            {
                // State 0 is the initial value, so the first command on whatever screen is current
                // leads to the main menu.
                showMainMenu();
            }
            // Goodbye screen pressed ok?
            else if (state == 1)
            {
                // The game is told to shut down before the MIDlet reports itself destroyed.
                notifyApp(true);
                midlet.notifyDestroyed();
            }
            // Main menu screen pressed a command?
            else if (state == 2)
            {
                // Only list selections count here; any other command leaves the menu in place.
                if (command == List.SELECT_COMMAND)
                {
                    // Re-derives the displayed array from premium and adsEnabled, which still
                    // match the values showMainMenu used.
                    String[] list = (premium) ? ((adsEnabled) ? menuPremiumFull : menuPremium) : ((adsEnabled) ? menuFull : menuFree);
                    // The labels are compared by reference below; this works because each
                    // selection comes out of these arrays, which hold the same interned string
                    // literals as the comparisons.
                    String selection = list[((List)displayable).getSelectedIndex()];
                    
                    if (selection == "Send SMS")
                    {
                        showSmsForm();
                    }
                    else if (selection == "Send Email")
                    {
                        showEmailForm();
                    }
                    else if (selection == "Latest Version? [link]")
                    {
                        String url = "http://www.gameportal.example/wapdir/Application/" + productId + "/" + "?src=check_latest&referrer_inst_id=" + instanceId + "&kuid=" + userId;
                        // In MIDP, platformRequest returns true when the MIDlet must exit before
                        // the platform can open the link, so the app saves through finish and
                        // destroys itself; false leaves the menu up.
                        if (midlet.platformRequest(url))   	// Chooses to goto WAP page?
                        {
                            finish();
                            midlet.notifyDestroyed();
                        }
                    }
                    else if (selection == "More Free Games" || selection == "Premium Games")
                    {
                        // Both entries open the same category list, and state remembers which one
                        // so that the category branch picks the base address.
                        state = (selection == "More Free Games") ? 6 : 8;
                        String title = (selection == "More Free Games") ? "FREE GAMES" : "PREMIUM GAMES";
                        List gameList = new List(title, Choice.IMPLICIT, categoryMenu, null);
                        gameList.setFitPolicy(Choice.TEXT_WRAP_ON);
                        showScreen(gameList);
                    }
                    else if (selection == "Rate It [link]")
                    {
                        String url = "http://www.gameportal.example/wap/review_edit.html?product_id=" + productId + "&instance_id=" + instanceId;
                        // Same exit rule as the version link: the app saves and quits only when
                        // the platform requires it.
                        if (midlet.platformRequest(url))
                        {
                            finish();
                            midlet.notifyDestroyed();
                        }
                    }
                    else if (selection == "Cool Stuff [link]")
                    {
                        String url = "http://www.gameportal.example/wap/other.html?referrer_inst_id=" + instanceId + "&kuid=" + userId;
                        // Same exit rule as the other links.
                        if (midlet.platformRequest(url))
                        {
                            finish();
                            midlet.notifyDestroyed();
                        }
                    }
                    else if (selection == "Play")
                    {
                        // With ads on, Play goes through the ad notice or download, then the
                        // sponsors, before the game starts; with ads off it starts the game at
                        // once.
                        if (adsEnabled)
                        {
                            showAds();
                        }
                        else
                        {
                            launchGame();
                        }
                    }
                    else if (selection == "Exit")
                    {
                        // Saves with exiting set, then tells the platform the MIDlet is done.
                        finish();
                        midlet.notifyDestroyed();
                    }
                    else if (selection == "Tell-A-Friend")
                    {
                        // The friend menu has its own state, 16, and its own branch below.
                        showFriendMenu();
                    }
                    else
                    {
                        // The remaining label, Purchase Game, falls through to here.
                        showBuyMenu();
                    }
                }
            }
            else if (state == 16)
            {
                if (command == List.SELECT_COMMAND)
                {
                    // Any entry other than the two send options is Back.
                    String selection = friendMenu[((List)displayable).getSelectedIndex()];
                    if (selection == "Send SMS")
                    {
                        showSmsForm();
                    }
                    else if (selection == "Send Email")
                    {
                        showEmailForm();
                    }
                    else
                    {
                        showMainMenu();
                    }
                }
            }
            else if (state == 7)
            {
                if (command == List.SELECT_COMMAND)
                {
                    String selection = buyMenu[((List)displayable).getSelectedIndex()];
                    if (selection == "Pay On Phone [link]")
                    {
                        // The payment code comes from instanceId and seed, so a payment can be
                        // matched to this install's expected key.
                        String url = "http://www.gamestore.example/wap/buy.html?referrer_inst_id=" + instanceId + "&kuid=" + userId + "&code=" + buildPaymentCode();
                        if (midlet.platformRequest(url))
                        {
                            finish();
                            midlet.notifyDestroyed();
                        }
                    }
                    else if (selection == "Pay Online")
                    {
                        // Shows the code to enter on a PC; that form then leads on to activation.
                        showPayOnline();
                    }
                    else if (selection == "Activate (after payment)")
                    {
                        showActivateMenu();
                    }
                    else if (selection == "Why Pay?")
                    {
                        // Re-showing the buy menu through showScreen puts this text in an alert in
                        // front of it.
                        pendingMessage = "If you buy this game, you will no longer see or download ads. It's easy - your existing game will be 'activated' - no downloads required!";
                        showBuyMenu();
                    }
                    else if (selection == "Payment Help")
                    {
                        pendingMessage = "Payment or activation problems? Contact us at support@gameportal.example.";
                        showBuyMenu();
                    }
                    else
                    {
                        showMainMenu();
                    }
                }
            }
            else if (state == 14)
            {
                if (command == List.SELECT_COMMAND)
                {
                    String selection = activateMenu[((List)displayable).getSelectedIndex()];
                    // Auto-activation runs on a worker thread, because it makes a network request.
                    if (selection == "Auto-Activate [network]")
                    {
                        checkActivation();
                    }
                    else if (selection == "Enter Key Manually")
                    {
                        showKeyEntry();
                    }
                    else
                    {
                        showBuyMenu();
                    }
                }
            }
            else if (state == 6 || state == 8)
            {
                if (command == List.SELECT_COMMAND)
                {
                    // The same selected index later picks the address path from categoryUrls.
                    String selection = categoryMenu[((List)displayable).getSelectedIndex()];
                    if (selection != "Back")
                    {
                        // State 6 (free games) and state 8 (premium games) differ only in this
                        // base address.
                        String urlBase = (state == 6) ? "http://www.gameportal.example" : "http://www.gamestore.example";
                        String url = urlBase + categoryUrls[((List)displayable).getSelectedIndex()];
                        // Appended with '&' because every path in categoryUrls already contains a
                        // query.
                        url += "&referrer_inst_id=" + instanceId + "&kuid=" + userId;
                        if (midlet.platformRequest(url))
                        {
                            finish();
                            midlet.notifyDestroyed();
                        }
                    }
                    else
                    {
                        showMainMenu();
                    }
                }
            }
            else if (state == 4)
            {
                // Only OK sends; Cancel returns to the menu without any network use.
                if (command == okCommand)
                {
                    TextBox tb = (TextBox)displayable;
                    phoneNumber = tb.getString();
                    // State becomes 3 before the thread starts, so run() takes the SMS branch, and
                    // Cancel on the wait form reaches the state-3 branch here.
                    state = 3;
                    Form wait = new Form("PLEASE WAIT");
                    wait.append("Sending SMS to " + phoneNumber + "...");
                    wait.addCommand(cancelCommand);
                    showScreen(wait);
                    // Set just before the thread starts; cancelling clears it so the thread stays
                    // silent.
                    sendingSms = true;
                    new Thread(this).start();
                }
                else
                {
                    showMainMenu();
                }
            }
            else if (state == 5)   	// Email form...
            {
                if (command == okCommand)
                {
                    Form emailForm = (Form)displayable;
                    // Field order comes from showEmailForm: item 0 is the recipient and item 1 is
                    // the sender.
                    String to = ((TextField)emailForm.get(0)).getString().trim();
                    senderEmail = ((TextField)emailForm.get(1)).getString().trim();
                    // An empty recipient does nothing, and the form stays on screen.
                    if (to.length() > 0)
                    {
                        String url = "http://www.gameportal.example/wap/email.html?to=" + to;
                        url += "&from=" + senderEmail;
                        url += "&referrer_inst_id=" + instanceId + "&kuid=" + userId;
                        if (midlet.platformRequest(url))
                        {
                            finish();
                            midlet.notifyDestroyed();
                        }
                        // Persists senderEmail so the From field is pre-filled next time the form
                        // opens.
                        saveState();		// Save here!
                        pendingMessage = "Sending email!";
                        showMainMenu();
                    }
                }
                else
                {
                    showMainMenu();
                }
            }
            else if (state == 3)	// SMS form
            {
                // The worker thread cannot be stopped, so cancelling only hides its result by
                // clearing the flag.
                sendingSms = false;
                showMainMenu();
            }
            else if (state == 9)
            {
                // State 9 is the pay-online form; OK moves on to activation, and Cancel goes back
                // to the buy options.
                if (command == okCommand)
                {
                    showActivateMenu();
                }
                else
                {
                    showBuyMenu();
                }
            }
            else if (state == 10)
            {
                // State 10 is the ads notice; declining returns to the menu without starting the
                // game.
                if (command == okCommand)
                {
                    loadAds();
                }
                else
                {
                    showMainMenu();
                }
            }
            else if (state == 11)
            {
                // Cancelling the download moves state to 2, so run() finds state is no longer 11
                // and drops whatever it fetched.
                showMainMenu();
            }
            else if (state == 12)
            {
                // Any command reaching the sponsor screen marks the sponsors as seen, and the save
                // runs even if it then fails silently.
                sponsorsShown = true;
                try
                {
                    saveState();
                }
                catch (Exception e1)
                {
                }

                // Continue appears only after the countdown; premium sessions go back to the menu,
                // and others start the game.
                if (command == continueCommand)
                {
                    if (premium)
                    {
                        showMainMenu();
                    }
                    else
                    {
                        launchGame();
                    }
                }
                else if (command == List.SELECT_COMMAND)
                {
                    // The same index picks the link from adUrls, which is parallel to the titles
                    // shown.
                    int selection = ((List)displayable).getSelectedIndex();

                    if (midlet.platformRequest(adUrls[selection]))
                    {
                        finish();
                        midlet.notifyDestroyed();
                    }
                }
            }
            else if (state == 13)
            {
                if (command == okCommand)
                {
                    TextBox tb = (TextBox)displayable;
                    // Non-numeric input leaves key at 0, which can never match, because 3 * 3882
                    // alone is 11646.
                    int key = 0;
                    try
                    {
                        key = Integer.parseInt(tb.getString());
                    }
                    catch (NumberFormatException nfe)
                    {
                    }

                    // For example, a seed of 100 expects 3 * 3882 + 2 * 100 = 11846; the server
                    // check in run() uses the same formula.
                    if (key == 3 * productId + 2 * seed)   	// Valid key
                    {
                        adsEnabled = false;
                        // Saving writes adsEnabled as false, so later launches load it and skip
                        // the ads.
                        saveState();
                        pendingMessage = "Key accepted - you will no longer have to download advertisements.";
                        showMainMenu();
                    }
                    else
                    {
                        pendingMessage = "Invalid key.";
                        // Re-showing the same text box keeps what the user typed, with the alert
                        // shown in front of it.
                        showScreen(tb);
                    }
                }
                else
                {
                    showBuyMenu();
                }
            }
            else
            {
                // Any other state, such as 15 while the activation check is running, returns to
                // the main menu on any command.
                showMainMenu();
            }
        }
        catch (Exception e)
        {
            showError();
        }
    }

    /** Shows a box for entering a phone number, which will send an SMS / make the user exit the game. */
    private final void showSmsForm()
    {
        state = 4;
        // The number is limited to 20 characters with the phone-number constraint; the SMS thread
        // prepends '+' to it.
        TextBox t = new TextBox("PHONE #", "", 20, TextField.PHONENUMBER);
        t.addCommand(okCommand);
        t.addCommand(cancelCommand);
        showScreen(t);
    }

    /** Shows a form for entering email information. */
    private final void showEmailForm()
    {
        state = 5;
        Form emailForm = new Form("SEND EMAIL:");
        // Each field is limited to 50 characters with the email constraint; the From field starts
        // with the last saved sender.
        emailForm.append(new TextField("To", "", 50, TextField.EMAILADDR));
        emailForm.append(new TextField("From (optional)", senderEmail, 50, TextField.EMAILADDR));
        emailForm.addCommand(okCommand);
        emailForm.addCommand(cancelCommand);
        showScreen(emailForm);
    }

    /** Shows a list of options for "telling a friend" about the product. */
    private final void showFriendMenu()
    {
        // This state keeps list selections away from the main-menu branch, whose labels differ.
        state = 16;
        List menu = new List("TELL A FRIEND", Choice.IMPLICIT, friendMenu, null);
        menu.setFitPolicy(Choice.TEXT_WRAP_ON);
        showScreen(menu);
    }

    /** Shows a list of options for "activating" an upgrade for the product. */
    private final void showActivateMenu()
    {
        // Selections in this list are handled by the state-14 branch.
        state = 14;
        List menu = new List("ACTIVATE", Choice.IMPLICIT, activateMenu, null);
        menu.setFitPolicy(Choice.TEXT_WRAP_ON);
        showScreen(menu);
    }

    /** Shows a list of options for buying the full-version. */
    private final void showBuyMenu()
    {
        // The buy options are handled by the state-7 branch.
        state = 7;
        List menu = new List("BUY GAME", Choice.IMPLICIT, buyMenu, null);
        menu.setFitPolicy(Choice.TEXT_WRAP_ON);
        showScreen(menu);
    }

    /** Shows an "Pay Online" form. */
    private final void showPayOnline()
    {
        // In state 9, OK leads to the activate menu and Cancel to the buy menu.
        state = 9;
        Form payForm = new Form("PAY ONLINE");
        payForm.append("Visit gamestore.example/buy/ on your PC and enter this code:\n");
        // Shows instanceId, a dash and the payment code; with seed 100 this is 29037-0158374.
        payForm.append("" + instanceId + "-" + buildPaymentCode() + "\n");
        payForm.addCommand(okCommand);
        payForm.addCommand(cancelCommand);
        showScreen(payForm);
    }

    /** Shows a notice about ads, or after three plays starts loading the ads right away. */
    private final void showAds()
    {
        // playCount is 0 on the first launch, so from the fourth launch onward the download starts
        // without the notice.
        if (playCount >= 3)
        {
            loadAds();
        }
        else
        {
            // State 10 lets OK on the notice start loadAds.
            state = 10;
            Form adsForm = new Form("ADS");
            adsForm.append("This free game is supported by advertising. You may see a message asking for network-access to download ads.\n");
            adsForm.addCommand(okCommand);
            adsForm.addCommand(cancelCommand);
            showScreen(adsForm);
        }
    }

    /** Launches a full-screen display telling the user to wait for ads to load. Call this when you actually want to download ads! */
    private final void loadAds()
    {
        // State 11 must be set before the thread starts, because run() uses it to choose the ad
        // download.
        state = 11;
        Form wait = new Form("Please wait...");
        wait.append("Loading ads. You can cancel at any time, but you won't be able play until you download ads.\n");
        wait.addCommand(cancelCommand);
        showScreen(wait);
        // The download runs off the UI thread, so the Cancel command on the wait form stays
        // responsive.
        new Thread(this).start();
    }

    /** Shows a message asking the user to wait while the server is checked for an activation key. Thread-ed. */
    private final void checkActivation()
    {
        // State 15 sends run() into the server key check.
        state = 15;
        Form wait = new Form("PLEASE WAIT");
        wait.append("Checking server for payment/activation key.\n");
        wait.addCommand(cancelCommand);
        showScreen(wait);
        new Thread(this).start();
    }

    /** Loads the sponsors pane for countdown, and then allows the user to click. */
    private final void showSponsors()
    {
        state = 12;
        // Titles come from the last ad download; their links stay in adUrls at the same positions.
        sponsorList = new List("Sponsored by", Choice.IMPLICIT, adTitles, null);
        sponsorList.setFitPolicy(Choice.TEXT_WRAP_ON);
        showScreen(sponsorList);
        // With state 12, the thread runs the countdown that later adds the Continue command.
        new Thread(this).start();
    }

    /** Show a screen where the user can enter their payment key manually. */
    private final void showKeyEntry()
    {
        state = 13;
        // Numeric input only, at most 20 digits, parsed as an int in the state-13 branch.
        TextBox t = new TextBox("KEY CODE", "", 20, TextField.NUMERIC);
        t.addCommand(okCommand);
        t.addCommand(cancelCommand);
        showScreen(t);
    }

    /**
     * Each thread picks its task from state as it stands when run() begins, which is the value the
     * starting method set just before.
     */
    public final void run()
    {
        // The countdown counts down in the title and adds nothing until it ends.
        if (state == 12)   	// Countdown before the Continue command appears
        {
            List spl = this.sponsorList;

            // Five one-second steps show 5 down to 1 in the title.
            for (int i = 0; i < 5; i++)
            {
                spl.setTitle("Sponsored by (" + (5 - i) + ")");
                try
                {
                    Thread.sleep(1 * 1000);		// One second per step
                }
                catch (Exception e)
                {
                }
            }
            // If the user has left the sponsor screen, Continue is not added.
            if (state == 12)
            {
                spl.setTitle("Sponsored by");
                spl.addCommand(continueCommand);
            }
        }
        else if (state == 15)   	// Checking the server for an activation key
        {
            // The random parameter makes each request address different; a failed fetch returns
            // null.
            String key = fetchUrl("http://www.gamestore.example/buy/get_key.php?code=" + instanceId + "-" + buildPaymentCode() + "&rnd=" + new Random().nextInt());
            int data = 0;
            try
            {
                // A null or non-numeric reply makes parseInt throw, so data stays 0 and fails the
                // comparison.
                data = Integer.parseInt(key);
            }
            catch (NumberFormatException nfe)
            {
            }

            // The server must return the same number the manual key check expects, 3 * productId +
            // 2 * seed.
            if (data != 3 * productId + 2 * seed)
            {
                pendingMessage = "Unable to complete activation. Network failure, or no payment received.";
                showActivateMenu();
            }
            else
            {
                // As with manual entry, adsEnabled is cleared and saved so the change outlasts
                // this run.
                adsEnabled = false;
                try
                {
                    saveState();
                    pendingMessage = "Activation completed!";
                }
                catch (Exception e)
                {
                    pendingMessage = "Unable to save activation.";
                }
                // Either way the outcome is shown as an alert in front of the next screen.
                showMainMenu();
            }
        }
        else if (state == 11)   	// Loading ads -- connecting now.
        {
            // Cleared first so that a failed fetch or parse leaves null, which the check below
            // turns into Unable to load ads.
            this.adTitles = null;
            this.adUrls = null;
            // The play count is sent along with the install and user ids.
            String list = fetchUrl("http://www.gamestore.example/fp_ads.php?inst_id=" + instanceId + "&kuid=" + userId + "&plays=" + playCount);

            // Attempt to parse the list
            try
            {
                Vector titles = new Vector();
                Vector urls = new Vector();

                // The splitting position
                int startIndex = -1;
                // The reply alternates a title line and a link line, each ending in a newline;
                // indexOf with a negative start searches from 0.
                int endIndex = list.indexOf('\n', startIndex);

                // Split everything
                while (endIndex != -1)
                {
                    // For example, "A\nu1\nB\nu2\n" gives the titles A and B and the links u1 and
                    // u2; text after the last newline is ignored.
                    titles.addElement(list.substring(startIndex + 1, endIndex));
                    startIndex = endIndex;
                    endIndex = list.indexOf('\n', startIndex + 1);
                    // With an odd number of lines the final indexOf returns -1, and substring
                    // throws, so the arrays stay null.
                    urls.addElement(list.substring(startIndex + 1, endIndex));
                    startIndex = endIndex;
                    endIndex = list.indexOf('\n', startIndex + 1);
                }

                // Poop it into the array
                this.adTitles = new String[titles.size()];
                this.adUrls = new String[titles.size()];
                titles.copyInto(adTitles);
                urls.copyInto(adUrls);
            }
            catch (Exception e)
            {
            }

            // No ad titles? -- no ads!
            if (state == 11)
            {
                // A null reply (a NullPointerException on indexOf) or one with no complete pair
                // ends here.
                if (this.adTitles == null || this.adTitles.length == 0)
                {
                    this.pendingMessage = "Unable to load ads.";
                    this.showMainMenu();
                }
                else if (this.adUrls[0].equals("expired"))
                {
                    // A first link of "expired" means the server sent a notice; its title becomes
                    // the alert text, and no sponsors are shown.
                    this.pendingMessage = this.adTitles[0];
                    this.showMainMenu();
                }
                else
                {
                    // A fresh sponsor thread is started from this worker thread.
                    showSponsors();
                }
            }

        }
        else if (state == 3)	// Trying to send an SMS?
        {
            try
            {
                // Opens communication...
                String connectUrl = "sms://+" + phoneNumber;
                // Uses the Wireless Messaging API with the sms scheme; the typed number gets a '+'
                // prefix.
                MessageConnection mc = (MessageConnection)Connector.open(connectUrl);

                try
                {
                    TextMessage tm;

                    // Creates new message from the connection...
                    tm = (TextMessage)mc.newMessage(MessageConnection.TEXT_MESSAGE);
                    // The message carries a link to the product with this install's referrer and
                    // user ids.
                    tm.setPayloadText("http://www.gameportal.example/wapdir/Application/" + productId + "/" + "?src=sms_friend&referrer_inst_id=" + instanceId + "&kuid=" + userId);
                    mc.send(tm);
                }
                finally
                {
                    // The connection closes whether or not the send succeeded.
                    mc.close();
                }

                // The result is shown only if the user did not cancel while the message was being
                // sent.
                if (sendingSms)
                {
                    pendingMessage = "SMS sent!";
                    showMainMenu();
                }
            }
            catch (Exception se)
            {
                if (sendingSms)
                {
                    // The exception message is shown to the user.
                    pendingMessage = "SMS not sent.\nError: " + se.getMessage();
                    showMainMenu();
                }
            }
        }
    }

    private final void showError()
    {
        // State 1 makes the next OK shut down the game and destroy the MIDlet.
        state = 1;
        Form errorForm = new Form("ERROR");
        errorForm.append("Sorry, an error has occurred. Please try again later.");
        errorForm.addCommand(okCommand);
        showScreen(errorForm);
    }

    private final void showScreen(Displayable displayable)
    {
        // Every screen is routed to commandAction, which is how the state branches receive their
        // commands.
        displayable.setCommandListener(this);
        if (pendingMessage != null)
        {
            // An alert with the FOREVER timeout stays up until dismissed, and then the display
            // moves to the given screen.
            Alert a = new Alert("GamePortal", pendingMessage, alertImage, null);
            a.setTimeout(Alert.FOREVER);
            Display.getDisplay(midlet).setCurrent(a, displayable);
            // Both fields are cleared so each message appears only once.
            this.pendingMessage = null;
            this.alertImage = null;
        }
        else
        {
            Display.getDisplay(midlet).setCurrent(displayable);
        }
    }

    private final String buildPaymentCode()
    {
        // Computed in int and then widened; with seed 100 this gives 58074 + 300 = 58374.
        long code = instanceId * 2 + seed * 3;
        // Prefixed with "01", so the example yields "0158374".
        return "01" + code;
    }

    /** Retrieves URL via HTTP GET.
     *  Returns the string-buffered file or a null-string, to indicate failure. */
    private static String fetchUrl(String url)
    {
        // HTTP communications hooks
        HttpConnection httpConnection = null;
        InputStream inputStream = null;

        String value = null;

        // Perform HTTP request/response
        try
        {
            // The device name goes into a request header, with device.name used when
            // microedition.platform is missing or empty.
            String platform = System.getProperty("microedition.platform");
            if (platform == null || platform.length() == 0)
            {
                platform = System.getProperty("device.name");
            }

            // Attempt to openConnection the HTTP connection
            httpConnection = (HttpConnection)Connector.open(url);
            // Custom headers identify the client and the device to the server.
            httpConnection.setRequestProperty("X_Kalador_FP", "1.0");
            httpConnection.setRequestProperty("X_Kalador_Device", platform);
            httpConnection.setRequestProperty("Content-Type", "text/plain");

            // Let other threads run before waiting for the response
            Thread.yield();

            // If successful status code...
            int statusCode = 0;
            // Any status other than 200 leaves value null, the same as an exception.
            if ((statusCode = httpConnection.getResponseCode()) == HttpConnection.HTTP_OK)
            {
                inputStream = httpConnection.openDataInputStream();

                // Read the result...
                Reader reader = new InputStreamReader(inputStream);

                int read;
                StringBuffer data = new StringBuffer();
                // Reads 100 characters at a time, decoding with the platform default encoding.
                char[] caBuffer = new char[100];

                while ((read = reader.read(caBuffer)) != -1)
                {
                    data.append(caBuffer, 0, read);
                }

                // Dump to a string
                value = data.toString();
            }
        }
        catch (Exception e)
        {
            // nothing to do here... if there is an error, then don't show sponsors!
        }
        finally
        {
            // Closing the stream and the connection always runs, and errors while closing are
            // ignored.
            try
            {
                if (inputStream != null)
                {
                    inputStream.close();
                }
                if (httpConnection != null)
                {
                    httpConnection.close();
                }
            }
            catch (Throwable t) // Ignore errors while closing
            {
            }
        }

        // null means failure; callers handle it by parsing, which then fails.
        return value;
    }

    /** Launches the game. */
    private void launchGame() throws MIDletStateChangeException
    {
        ((App)this.midlet).initDisplay();
    }

    /** Notifies the main app that a command is ready (eg. turnoff). */
    private void notifyApp(boolean turnOff)
    {
        ((App)this.midlet).requestExitQuietly(turnOff);
    }
}

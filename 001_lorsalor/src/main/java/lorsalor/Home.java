/*
 * Builds and runs a full-window panel that shows and drives outputs such as dimmers, motors,
 * sensors, audio zones, RGB lights, cameras and URL views. The constructor reads a GUI table from
 * an XML file and lays out the screen: icon buttons on the left, a scrolling strip of page buttons
 * on top, one image panel per page plus an overview page, and a button, label or default-open
 * popup for each item. A click on an item opens a popup, sends a command through SetItem or jumps
 * to a page. The shared icon filter mActiveIcon decides which items, popups and cameras are shown.
 * Commands go out through the port object and reports come back through its listeners or the
 * QueReader thread, always ending in UpdateGUI. The GUIUpdater thread reconnects, polls every
 * output still marked waiting in mInvalid and mGroupInvalid, and otherwise cycles the function
 * logs, while StartCom handles the license type and ShowError/HideError manage a red banner.
 */
package lorsalor;

import Communication.ExtendedReportListener;
import Communication.LicenseListener;
import Communication.Tds_Port;

import Tables.Camera;
import Tables.GuiTable;
import Tables.Item;
import Tables.Page;
import Tables.Sensor;
import Tables.XmlReader;

import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Holds the whole runtime state in instance fields. These fields are read and written by the Swing
 * event thread, the timer threads, QueReader and GUIUpdater. The only explicit lock is the
 * synchronized block on tabel in UpdateGUI.
 */
public class Home
{

    /**
     * License types delivered to StartCom: 0 ends the program, 1 starts the test countdown thread,
     * 3 ends the program with a serial-number message, and 2 runs with no banner. StartCom
     * compares mLicType against these same numbers written as literals.
     */
    public static final byte LIC_NO = 0;
    public static final byte LIC_TEST = 1;
    public static final byte LIC_FULL = 2;
    public static final byte LIC_SNERR = 3;
    /**
     * Whether button clicks play audioClip. It stays false while the constructor clicks every page
     * button, and only the constructor's last statement copies tabel.mAudioFB into it.
     */
    boolean mAudio = false;
    GuiTable tabel;
    /**
     * Slot i selects icon number i + 1, except slot 7, which selects icon 0, the overview showing
     * the items of all icons. setActiveIcon maps an icon number back to its slot the same way.
     */
    CheckButton[] IconBtns;
    PageButton[] PageBtns;
    JButton btnLeft;
    JButton btnRight;
    /**
     * One panel per page of the table plus a final overview panel. Pages.length - 1 is therefore
     * both the overview index and the number of real pages, and PageBtns has exactly that many
     * entries.
     */
    JPanel[] Pages;
    /**
     * Index into Pages of the page on screen. While the overview is shown it equals Pages.length -
     * 1, which is out of range for PageBtns and tabel.mPages, so methods using it with those lists
     * either test for that value or catch the resulting exception.
     */
    int mVisiblePage;
    /**
     * Icon filter for items, popups and cameras: 0 means overview (every item shown, popups
     * hidden), and 1 to 7 show only the items of that icon. It is still 0 while the constructor
     * builds the items.
     */
    int mActiveIcon;
    /**
     * Index of the leftmost page button in the strip. The strip wraps, so with 6 pages, 4 slots
     * and mLeftPage 4 the buttons shown are 4, 5, 0, 1.
     */
    int mLeftPage;
    /**
     * Number of page buttons the strip shows at once, clamped by the constructor to between 1 and
     * the page count; it is not the number of pages.
     */
    int mNumberPages;
    /**
     * Width in pixels of every visible page button except the last, which fills the remaining
     * strip width instead.
     */
    int mKnopBreedte;
    JFrame mParent;

    boolean mClokPressed = false;
    long mClockPressTime = 0;
    JLabel lblMes1 = new JLabel();
    JLabel lblMes2 = new JLabel();
    /**
     * Banner state: 0 none, 1 communication error, 2 a mode notice such as demo, test or
     * evaluation. HideError(1) clears only 0 or 1, so a mode notice stays, and IsValidPopup hides
     * keyed popups while the state is 1.
     */
    int mError = 0;
    private boolean mLicense = false;
    private boolean mNoCentral = false;
    private boolean mTestMode = false;
    /**
     * License type last received by StartCom. GUIUpdater sends no requests and ends while it is 0.
     */
    private byte mLicType = 0;
    /**
     * Popups opened by an item click, at most one of each kind. pnlPop_FocusLost removes each from
     * the visible page and sets all of them to null, so readers such as UpdateGUI must check for
     * null.
     */
    DimPanel pnlDim = new DimPanel();
    SensPanel pnlSens = new SensPanel();
    AudPanel pnlAud = new AudPanel();
    MotorPanel pnlMot = new MotorPanel();
    ColorChooser mColorChooser = new ColorChooser();
    Camera pnlCam = new Camera();
    UrlPanel pnlUrl = new UrlPanel();
    /**
     * Created once by ConnectPort and kept across reconnects. QueReader reads from it without a
     * null check, so it must exist before that thread starts.
     */
    public Tds_Port port;
    JPanel mainpanel;
    Timer mTimer;
    JLabel lblTime = null;
    JLabel lblTeletask;
    JLabel lblHeader;
    Thread validator;
    Thread counter;
    Thread updator;
    /**
     * Set by Stop and by demo mode in ConnectPort. QueReader and GUIUpdater test it on each loop
     * and return once it is set.
     */
    boolean mStop = false;
    /**
     * Each GUIUpdater round that sends group reads or single reads adds one per kind, so a round
     * can add two. UpdateGUI and StartCom reset it to 0.
     */
    int mAnswerReceived = 0; // Counts the update rounds without an answer, after more than 5 a communication error is shown
    JPanel pnlPageBtns = new JPanel();
    JPanel wipe;
    /**
     * Distinct function numbers collected by InvalidateAll. StartCom opens a log for each one, and
     * GUIUpdater refreshes one per idle round, using mTeller as the wrap-around position.
     */
    ArrayList mLogs = new ArrayList();
    int mTeller = 0;
    AudioClip audioClip;
    /**
     * Clock runnable that the constructor starts in its own thread. It receives lblTime, which
     * stays null unless the table asks for fullscreen.
     */
    Clock klokje = null;
    /**
     * Outputs awaiting a report: a HashKey of cen, fnc and ld mapped to the first Item linked to
     * that output. SetItem, SetSensor and SetAudio add entries, GUIUpdater sends a FunctionGet for
     * each one, and UpdateGUI removes the entry when the matching report arrives.
     */
    Hashtable mInvalid = new Hashtable(100, 75);
    /**
     * Pending group reads: the key packs cen * 0x10000 | fnc and maps to an ArrayList of ld
     * numbers. InvalidateAll fills it and GUIUpdater sends one FunctionGroupGet per key. UpdateGUI
     * drops each number as its report arrives, and drops the key once its list is empty.
     */
    Hashtable mGroupInvalid = new Hashtable(15, 90);

    public Home(String filename, JFrame parent)
    {
        // The steps run in a fixed order. The table is loaded before anything is sized, and the
        // icon and page buttons exist before the overview page uses PageBtns. Items are placed
        // while mActiveIcon is still 0, and ConnectPort runs only after the whole GUI is built.
        // QueReader and GUIUpdater start last, so their reports find every component.
        Log("Starting IXDANO");
        mParent = parent;
        mTimer = new Timer();

        // Load the data GUI table
        LoadGuiTable(filename);

        // Undecorated when running fullscreen
        parent.setUndecorated(tabel.mFullscreen);
        // setUndecorated has to run before the frame is first shown, because it throws once the
        // frame is displayable. Showing the frame then makes getInsets return the real border
        // sizes, so the size set next is the table area plus the borders; for example, a 1024-wide
        // table with 4-pixel side borders gives a 1032-wide frame.
        parent.setVisible(true);
        Insets fi = parent.getInsets();
        parent.setSize(tabel.mBreedte + fi.left + fi.right, tabel.mHoogte + fi.top + fi.bottom);
        parent.setVisible(false);
        parent.setVisible(true);

        // Set the main panel for the GUI
        mainpanel = new JPanel();
        // The main panel covers exactly the table's width and height from the frame's origin, and
        // all later coordinates are relative to it.
        mainpanel.setBounds(0, 0, tabel.mBreedte, tabel.mHoogte);
        parent.add(mainpanel);

        // BEGIN GUI
        //-----------------------------------------------------------------------------
        // Standard hierarchy
        // Row 0: Arrow to page overview top left
        // Row 0: PageButton Left
        // Row 0: PageButtons......
        // Row 0: PageButton Right
        // Row 1: Blindbutton or header
        // Row 1: IconButton Lights
        // Row 1: IconButton Devices
        // Row 1: IconButton Moods
        // Row 1: IconButton Motor
        // Row 1: IconButton Climate
        // Row 1: IconButton Audio
        // Row 1: IconButton Camera
        // Row 1: IconButton Overview
        //
        // Bottom row: wipescreen at right
        //-----------------------------------------------------------------------------
        audioClip = Applet.newAudioClip(Home.class.getResource("/Images/sound.wav"));

        // With a null layout every child keeps the bounds set on it. setComponentZOrder decides
        // overlap: index 0 is painted last, on top of the rest.
        mainpanel.setLayout(null);
        mainpanel.setBackground(Color.WHITE);

        //Set image icon
        ImageIcon arHead = new ImageIcon(Home.class.getResource("/Images/ArrowHeader.gif"));

        // Corner button opening the page overview
        JButton hoek = new JButton(arHead);
        hoek.setBorder(null);
        hoek.setOpaque(false);
        hoek.setContentAreaFilled(false);
        // The corner button sits at the top left just below the header band of height
        // tabel.mHeader. It is 70 by 58 pixels and switches to the overview page.
        hoek.setBounds(0, tabel.mHeader, 70, 58);
        hoek.addActionListener(new ActionListener()
        {

            public void actionPerformed(ActionEvent evt)
            {
                lblHoek_MouseClicked();
            }
        });
        mainpanel.add(hoek);

        int cor = 0;

        //standard resolution
        if (tabel.mHoogte >= 768)
        {
            cor = 59;
            ImageIcon ii = new ImageIcon(Home.class.getResource("/Images/BlindButton.gif"));
            CheckButton btn = new CheckButton(ii, ii, false, false);
            btn.setBounds(0, tabel.mHeader + 58 + 2, tabel.mLinks, 57);
            btn.setBorder(null);
            mainpanel.add(btn);
            mainpanel.setComponentZOrder(btn, 0);

        }

        //Add the iconbuttons to the panel
        IconBtns = new CheckButton[8];
        ImageIcon ii, ii3;
        // Builds the eight icon buttons of the left column, each 57 pixels high with 2 pixels
        // between them, starting below the corner button.
        for (int i = 0; i < 8; i++)
        {
            boolean checked = false;
            // tempindex is the icon number the button selects. Slot i selects i + 1, and the
            // overview slot 7 overwrites it with 0; slot 6 also serves as the switch default.
            int tempindex = i + 1;
            switch (i)
            {
                default:
                case 6:
                    ii = new ImageIcon(Home.class.getResource("/Images/Camera-on.gif"));
                    ii3 = new ImageIcon(Home.class.getResource("/Images/Camera-off.gif"));
                    break;
                case 0:
                    ii = new ImageIcon(Home.class.getResource("/Images/Light-on.gif"));
                    ii3 = new ImageIcon(Home.class.getResource("/Images/Light-off.gif"));
                    break;
                case 1:
                    ii = new ImageIcon(Home.class.getResource("/Images/Device-on.gif"));
                    ii3 = new ImageIcon(Home.class.getResource("/Images/Device-off.gif"));
                    break;
                case 2:
                    ii = new ImageIcon(Home.class.getResource("/Images/Moods-on.gif"));
                    ii3 = new ImageIcon(Home.class.getResource("/Images/Moods-off.gif"));
                    break;
                case 3:
                    ii = new ImageIcon(Home.class.getResource("/Images/Motor-on.gif"));
                    ii3 = new ImageIcon(Home.class.getResource("/Images/Motor-off.gif"));
                    break;
                case 4:
                    ii = new ImageIcon(Home.class.getResource("/Images/Sensor-on.gif"));
                    ii3 = new ImageIcon(Home.class.getResource("/Images/Sensor-off.gif"));
                    break;
                case 5:
                    ii = new ImageIcon(Home.class.getResource("/Images/Audio-on.gif"));
                    ii3 = new ImageIcon(Home.class.getResource("/Images/Audio-off.gif"));
                    break;
                case 7:
                    ii = new ImageIcon(Home.class.getResource("/Images/IconOverview-on.gif"));
                    ii3 = new ImageIcon(Home.class.getResource("/Images/IconOverview-off.gif"));
                    tempindex = 0;
                    break;
            }
            IconBtns[i] = new CheckButton(ii, ii3, checked, false);
            // The y offset is the header, plus 58 for the corner button, plus 2 pixels per earlier
            // button and one more gap, plus 57 per earlier button, plus cor. With mHeader 50, cor
            // 59 and i = 1 this is 50 + 58 + 2 + 2 + 57 + 59 = 228.
            IconBtns[i].setBounds(0, tabel.mHeader + 58 + 2 * i + 2 + 57 * i + cor, tabel.mLinks, 57);
            IconBtns[i].setBorder(null);
            // Copied into a final local so each anonymous listener keeps its own icon number
            // instead of the changing loop value.
            final int index = tempindex;
            IconBtns[i].addActionListener(new ActionListener()
            {

                public void actionPerformed(ActionEvent evt)
                {
                    btnIcon_clicked(evt, index);
                }
            });
            mainpanel.add(IconBtns[i]);
            mainpanel.setComponentZOrder(IconBtns[i], i);
        }
        ImageIcon leftimg = new ImageIcon(Home.class.getResource("/Images/BlindButtonLong.gif"));
        // The filler image starts 59 pixels below the top of the last icon button (its 57-pixel
        // height plus a 2-pixel gap) and is stretched to the bottom of the window.
        ImageIcon leftimg2 = new ImageIcon(leftimg.getImage().getScaledInstance(tabel.mLinks, tabel.mHoogte - (IconBtns[7].getLocation().y + 59), Image.SCALE_DEFAULT));

        //Create the JLabel to display the Icon
        JLabel lblIconBtns = new JLabel(leftimg2);
        lblIconBtns.setBounds(0, IconBtns[7].getLocation().y + 59, tabel.mLinks, tabel.mHoogte - (IconBtns[7].getLocation().y + 59));

        //Add the label to the panel
        mainpanel.add(lblIconBtns);
        mainpanel.setComponentZOrder(lblIconBtns, 0);

        // Only in fullscreen does the panel draw its own header: a stretched background image, a
        // 170-pixel-wide logo label and the clickable time label. Otherwise lblHeader, lblTime and
        // the logo label stay null.
        if (tabel.mFullscreen)
        {
            //Add the headerback image
            ImageIcon header = new ImageIcon(Home.class.getResource("/Images/HeaderBack.gif"));
            ImageIcon Header = new ImageIcon(header.getImage().getScaledInstance(tabel.mBreedte, tabel.mHeader, Image.SCALE_DEFAULT));
            //Create the JLabel to display the Icon
            lblHeader = new JLabel(Header);
            lblHeader.setBounds(0, 0, tabel.mBreedte, tabel.mHeader);

            //Add the label to the panel
            mainpanel.add(lblHeader);

            ImageIcon teletask = new ImageIcon(Home.class.getResource("/Images/TTLogo.gif"));
            lblTeletask = new JLabel(teletask);
            lblTeletask.setOpaque(false);
            lblTeletask.setBounds(0, 0, 170, tabel.mHeader);
            mainpanel.add(lblTeletask);

            // A right click on this label minimizes the window through Clock_Pressed.
            lblTime = new JLabel("de tijd");
            lblTime.setOpaque(false);
            lblTime.addMouseListener(new MouseAdapter()
            {

                @Override
                public void mouseClicked(MouseEvent evt)
                {
                    Clock_Pressed(evt);
                }
            });
            lblTime.setFont(new Font("Arial", Font.BOLD, 15));
            lblTime.setForeground(new Color(170, 170, 170));
            mainpanel.add(lblTime);

        }
        klokje = new Clock(lblTime, mainpanel.getWidth(), tabel.mHeader, this);
        Thread klok = new Thread(klokje);
        // Priority 3 is below Thread.NORM_PRIORITY (5), and is the same level the constructor
        // gives the GUIUpdater thread.
        klok.setPriority(3);
        klok.start();



        //Add the leastbuttons
        //Left
        ImageIcon lOff = new ImageIcon(Home.class.getResource("/Images/HeaderArrowLeft.gif"));
        btnLeft = new JButton(lOff);
        btnLeft.setBorder(null);
        btnLeft.setBounds(72, tabel.mHeader, 57, 45);
        btnLeft.addActionListener(new ActionListener()
        {

            public void actionPerformed(ActionEvent evt)
            {
                btnLeft_Clicked();
            }
        });
        mainpanel.add(btnLeft);

        // Each page button needs about 180 pixels of the width left after 72 pixels on the left
        // and 114 on the right. For a width of 1024 this gives 838 / 180 = 4 buttons, which is
        // then clamped to at least 1 and at most the number of pages.
        int nrVisibleknoppen = (tabel.mBreedte - 72 - 114) / 180;
        if (nrVisibleknoppen < 1)
        {
            nrVisibleknoppen = 1;
        }
        int aantal = tabel.mPages.size();
        if (nrVisibleknoppen > aantal)
        {
            nrVisibleknoppen = aantal;
        }
        mLeftPage = 0;
        mNumberPages = nrVisibleknoppen;
        //add the pagebuttons to the wiewlist

        float knopbreedte = ((float) (tabel.mBreedte - 72 - 114 - 2 * (nrVisibleknoppen + 1))) / nrVisibleknoppen;
        mKnopBreedte = (int) knopbreedte;


        pnlPageBtns.setOpaque(false);
        pnlPageBtns.setLayout(null);
        // The strip starts at x 131, just right of the left arrow, and is mBreedte - 190 wide,
        // which is 834 pixels for width 1024.
        pnlPageBtns.setBounds(131, tabel.mHeader, tabel.mBreedte - 190, 45);
        mainpanel.add(pnlPageBtns);
        // Every page gets a button, but only the first nrVisibleknoppen are added to the strip
        // here. UpdateVisiblePages later changes which ones are shown.
        PageBtns = new PageButton[aantal];
        Pages = new JPanel[aantal + 1];

        BufferedImage bi;
        ii = new ImageIcon(Home.class.getResource("/Images/PageButton-on.gif"));
        ImageIcon iOn = new ImageIcon(ii.getImage().getScaledInstance((int) knopbreedte, 45, Image.SCALE_DEFAULT));
        ii = new ImageIcon(Home.class.getResource("/Images/PageButton-off.gif"));
        ImageIcon iOff = new ImageIcon(ii.getImage().getScaledInstance((int) knopbreedte, 45, Image.SCALE_DEFAULT));

        for (int i = 0; i < aantal; i++)
        {
            boolean state = false;
            if (i == 0)
            {
                state = true;
            }
            PageBtns[i] = new PageButton(iOn, iOff, state, tabel.mPages.get(i).mName, 25);
            PageBtns[i].setRolloverEnabled(false);
            if (i < nrVisibleknoppen)
            {
                // The last visible button takes whatever width remains, so rounding never leaves a
                // gap. With 4 buttons of 207, the last starts at 3 * 207 + 6 = 627 and is 834 -
                // 627 = 207 wide.
                if (i == nrVisibleknoppen - 1)
                {
                    PageBtns[i].setBounds(i * (int) knopbreedte + i * 2, 0, pnlPageBtns.getWidth() - (i * (int) knopbreedte + i * 2), 45);
                }
                else
                {
                    PageBtns[i].setBounds(i * (int) knopbreedte + 2 * i, 0, (int) knopbreedte, 45);
                }

                // Add to the panel
                pnlPageBtns.add(PageBtns[i]);
            }

            // Final copy of i, used by this page's button listener and, further down, by the
            // default-open popups of the page's items, where Pages[index] is the same panel as
            // Pages[i].
            final int index = i;
            PageBtns[i].addActionListener(new ActionListener()
            {

                public void actionPerformed(ActionEvent evt)
                {
                    btnPage_clicked(index);
                }
            });
            Image img = null;
            try
            {
                String temp = tabel.mPages.get(i).mSrc;
                // ImageIcon loads through the AWT Toolkit, which reads GIF, JPEG and PNG, so a
                // path containing .bmp is read with ImageIO instead. Any exception is swallowed
                // and leaves img null for ImagePanel.
                if (temp.contains(".bmp"))
                {
                    bi = ImageIO.read(new File(temp));
                    ii = new ImageIcon(bi);
                    img = ii.getImage();
                }
                else
                {
                    img = new ImageIcon(tabel.mPages.get(i).mSrc).getImage();
                }
            }
            catch (Exception ex)
            {
            }

            // Here the background image is called and formated
            Pages[i] = new ImagePanel(img);
            Pages[i].setBackground(tabel.mPages.get(i).mBackColor);
            // This is necessary to close popups when the background is clicked
            Pages[i].addMouseListener(new MouseAdapter()
            {

                @Override
                public void mouseReleased(MouseEvent evt)
                {
                    Page_MouseClicked();
                }
            });
            Pages[i].setLayout(null);
            // Pages fill the area to the right of the icon column and below the top band, inset by
            // 10 pixels. With mLinks 100 and mBoven 50 on a 1024 by 768 screen, the bounds are
            // 110, 60, 914, 708.
            Pages[i].setBounds(tabel.mLinks + 10, tabel.mBoven + 10, tabel.mBreedte - tabel.mLinks - 10, tabel.mHoogte - tabel.mBoven - 10);

            mainpanel.add(Pages[i]);

            // Adding buttons and controls
            int temp = tabel.mPages.get(i).mItems.size();

            // Each item gets a button, and optionally a label and a default-open popup. The Page's
            // popup map filled here is later walked by UpdatePopUps, CamStartStop and UpdateGUI.
            for (int j = 0; j < temp; j++)
            {
                // Here popups are added to the GUI


                Item it = tabel.mPages.get(i).mItems.get(j);



                // If the default open property is set, the item is added to the guitable as well as the GUI panel
                if (it.mDefaultOpen)
                {
                    // This contains popups after they have been created
                    PopUpPanel pop = null;

                    // ColorChooser
                    if (it.mFnc == NbtConstants.FNC_RGB)
                    {
                        pop = new ColorChooser(this, it.mCen, it.mLd, it.mLevel, it.mReadOnly, it.mIcon);
                        HashKey rgb = new HashKey(it.mCen, NbtConstants.FNC_RGB, it.mLd);
                        tabel.mPages.get(i).pnlPopUps.put(rgb, pop);
                    }
                    // DimPanel
                    else if (it.mFnc == NbtConstants.FNC_DIM)
                    {
                        pop = new DimPanel(this, 99, 289, it.mLd, it.mCen, it.mLevel, it.mReadOnly, it.mIcon);
                        HashKey key = new HashKey(it.mCen, NbtConstants.FNC_DIM, it.mLd);
                        tabel.mPages.get(i).pnlPopUps.put(key, pop);
                    }
                    // SensPanel
                    else if (it.mFnc == NbtConstants.FNC_SENSOR)
                    {
                        // The sensor data object is looked up by (cen << 8) | ld, so cen 2 and ld
                        // 5 give 517. The key also carries the current popup count, so each popup
                        // stored for the same sensor gets a different fourth value.
                        pop = new SensPanel(this, tabel.mSensors.get(new Integer((it.mCen << 8) | it.mLd)), it.mLd, it.mReadOnly, it.mIcon);
                        HashKey key = new HashKey(it.mCen, NbtConstants.FNC_SENSOR, it.mLd, tabel.mPages.get(i).pnlPopUps.size());
                        tabel.mPages.get(i).pnlPopUps.put(key, pop);
                    }
                    // Camera
                    else if (it.mFnc == NbtConstants.FNC_CAM)
                    {
                        pop = new Camera(it.mTarget, it.mDisplayRect.x, it.mDisplayRect.y, it.mDisplayRect.width, it.mDisplayRect.height, it.mIcon);
                        // Camera and URL popups are keyed by the item index j instead of an ld.
                        // Cameras are also listed in mCams so CamStartStop can start and stop
                        // them.
                        HashKey key = new HashKey(it.mCen, NbtConstants.FNC_CAM, j);
                        tabel.mPages.get(i).pnlPopUps.put(key, pop);
                        tabel.mPages.get(i).mCams.add((Camera) pop);
                    }
                    // Audiopanel
                    else if (it.mFnc == NbtConstants.FNC_AUDZONE)
                    {
                        pop = new AudPanel(this, tabel.mAudio.get(new Integer(it.mLd)), it.mLd, it.mCen, it.mReadOnly, it.mIcon);
                        HashKey key = new HashKey(it.mCen, NbtConstants.FNC_AUDZONE, it.mLd);
                        tabel.mPages.get(i).pnlPopUps.put(key, pop);
                    }
                    // UrlPanel
                    else if (it.mFnc == NbtConstants.FNC_URL)
                    {
                        pop = new UrlPanel(it.mTarget, it.mDisplayRect.x, it.mDisplayRect.y, it.mDisplayRect.width, it.mDisplayRect.height, it.mIcon);
                        HashKey key = new HashKey(it.mCen, NbtConstants.FNC_URL, j);
                        tabel.mPages.get(i).pnlPopUps.put(key, pop);
                    }

                    // Set the panel detais
                    pop.setLocation(it.mDisplayRect.x, it.mDisplayRect.y);
                    pop.setVisible(false);

                    // Add the panel to the appropriate position in the GUI
                    Pages[index].add(pop);
                    Pages[index].setComponentZOrder(pop, 0);
                }

                // Adding buttons and controls
                CheckButton knop;

                if (it.mShowImage)
                {

                    // Motors get a four-state image that shows the status of the motor door

                    if (it.mFnc != NbtConstants.FNC_MTRUPDOWN && it.mFnc != NbtConstants.FNC_MTRSTARTSTOP)
                    {
                        Image image = new ImageIcon(it.mImageName).getImage();
                        ImageIcon iconOn = new ImageIcon(image.getScaledInstance(it.mImgWidth, it.mImgHeight, Image.SCALE_DEFAULT));
                        image = new ImageIcon(it.getOffImageName()).getImage();

                        ImageIcon iconOff = new ImageIcon(image.getScaledInstance(it.mImgWidth, it.mImgHeight, Image.SCALE_DEFAULT));
                        knop = new CheckButton(iconOn, iconOff, true, true);
                    }
                    else
                    {
                        Image open = new ImageIcon(it.mImageName).getImage();
                        ImageIcon icopen = new ImageIcon(open.getScaledInstance(it.mImgWidth, it.mImgHeight, Image.SCALE_DEFAULT));

                        // replaceAll takes a regular expression, so the dot in "-opened." matches
                        // any character. A name like door-opened.gif becomes door-opening.gif,
                        // while a name without -opened stays unchanged for all four states.
                        Image opening = new ImageIcon(it.mImageName.replaceAll("-opened.", "-opening.")).getImage();
                        ImageIcon icopening = new ImageIcon(opening.getScaledInstance(it.mImgWidth, it.mImgHeight, Image.SCALE_DEFAULT));

                        Image closed = new ImageIcon(it.mImageName.replaceAll("-opened.", "-closed.")).getImage();
                        ImageIcon icclosed = new ImageIcon(closed.getScaledInstance(it.mImgWidth, it.mImgHeight, Image.SCALE_DEFAULT));

                        Image closing = new ImageIcon(it.mImageName.replaceAll("-opened.", "-closing.")).getImage();
                        ImageIcon icclosing = new ImageIcon(closing.getScaledInstance(it.mImgWidth, it.mImgHeight, Image.SCALE_DEFAULT));

                        // The button receives the motor object keyed by ld from tabel.mMotors, the
                        // same object whose mUp and mOn fields UpdateGUI sets.
                        knop = new FourStateButton(icopen, icopening, icclosed, icclosing, tabel.mMotors.get(new Integer(it.mLd)));
                    }
                }
                else
                {
                    // Items without an image still get a button with no icons, so the click area
                    // exists; any text comes from the label added below.
                    knop = new CheckButton(null, null, true, true);
                }

                // setWait is called for every item except page links, cameras and URL items. These
                // are the same three functions that InvalidateAll leaves out of its waiting marks
                // and group reads.
                if (it.mFnc != NbtConstants.FNC_GUIGOTOPAGE && it.mFnc != NbtConstants.FNC_CAM && it.mFnc != NbtConstants.FNC_URL)
                {
                    knop.setWait();
                }
                knop.setBackground(null);
                knop.setContentAreaFilled(false);
                knop.setFocusPainted(false);
                knop.setRolloverEnabled(false);
                knop.setOpaque(false);
                knop.setBorder(null);
                knop.setLocation(it.Xpos, it.Ypos);
                // setBounds overrides the setLocation above it. The item's stored position is
                // shifted 10 pixels left and up, matching the 10-pixel inset of the page panel.
                knop.setBounds(it.Xpos - 10, it.Ypos - 10, it.mWidth, it.mHeight);
                Pages[i].add(knop);
                Pages[i].setComponentZOrder(knop, 0);

                //Add actionlistener to the button
                final int item = j;

                knop.addActionListener(new ActionListener()
                {

                    public void actionPerformed(ActionEvent evt)
                    {
                        btnItem_clicked(evt, index, item);
                    }
                });

                //Link the button to the item
                it.setButton(knop);

                // Add text labels to the appropriate item
                if (it.mTextLoc != 0)
                {
                    // Xc and Yc are the button's center in page coordinates, and the label is
                    // placed around the image size, not the button size. For example, Xpos 110,
                    // Ypos 60 and a 60 by 60 button give the center 130, 80.
                    int Xc = it.Xpos - 10 + it.mWidth / 2;
                    int Yc = it.Ypos - 10 + it.mHeight / 2;
                    int x, y;

                    JLabel lbl = new JLabel();
                    if (GuiTable.Chinese == true) {
                        lbl.setFont(new Font("Monospaced", Font.BOLD, 13));
                    } else {
                        lbl.setFont(new Font("Arial", Font.BOLD, 13));
                    }
                    lbl.setText(it.mName);
                    lbl.setBackground(null);
                    lbl.setOpaque(false);

                    lbl.setBorder(null);
                    lbl.setSize(lbl.getPreferredSize());
                    int Ih = it.mImgHeight;
                    int Iw = it.mImgWidth;
                    int Lw = lbl.getWidth();
                    int Lh = lbl.getHeight();

                    // With that center, a 48-pixel-high image and a 40 by 16 label, Top places the
                    // label at 110, 80 - 24 - 16 - 5 = 35 and Bottom at 110, 80 + 24 + 5 = 109.
                    // Any code other than 1 to 4 centers the label on the button.
                    switch (it.mTextLoc)
                    {
                        case 1: // Top
                            x = Xc - Lw / 2;
                            y = Yc - Ih / 2 - Lh - 5;
                            break;
                        case 2: // Rechts
                            x = Xc + Iw / 2 + 5;
                            y = Yc - Lh / 2;
                            break;
                        case 3: // Bottom
                            x = Xc - Lw / 2;
                            y = Yc + Ih / 2 + 5;
                            break;
                        case 4: // Left
                            x = Xc - Iw / 2 - Lw - 5;
                            y = Yc - Lh / 2;
                            break;
                        default: // Middle
                            x = Xc - Lw / 2;
                            y = Yc - Lh / 2;
                            break;
                    }
                    lbl.setLocation(x, y);
                    it.mLabel = lbl;
                    Pages[i].add(lbl);
                    Pages[i].setComponentZOrder(lbl, 0);
                }

                // During construction mActiveIcon is 0, so items of icon 0 that are not
                // default-open are shown, and items of every other icon are hidden.
                // setActiveIcon(1) at the end of the constructor sets the final visibility.
                if (!(it.mIcon == mActiveIcon))
                {
                    it.getButton().setVisible(false);

                    if (it.mLabel != null)
                    {
                        it.mLabel.setVisible(false);
                    }
                }
                else
                {
                    if (!it.mDefaultOpen)
                    {
                        it.getButton().setVisible(true);
                        if (it.mLabel != null)
                        {
                            it.mLabel.setVisible(true);
                        }
                    }
                }




            }
            Pages[i].paint(Pages[i].getGraphics());
        }

        // Add the overview page with an icon button for every page
        Pages[Pages.length - 1] = new JPanel();
        Pages[Pages.length - 1].setBackground(Color.WHITE);
        Pages[Pages.length - 1].setBounds(tabel.mLinks + 10, tabel.mBoven + 10, tabel.mBreedte - tabel.mLinks - 10, tabel.mHoogte - tabel.mBoven - 10);
        Pages[Pages.length - 1].setLayout(new BorderLayout());

        mainpanel.add(Pages[Pages.length - 1]);

        JPanel temp = new JPanel();
        temp.setLayout(null);
        temp.setBackground(Color.WHITE);
        temp.setLocation(10, 10);
        int row = 0;
        int column = 0;
        // Number of tiles per row, each tile 180 pixels wide plus a 10-pixel gap. With width 1024
        // and mLinks 100 this is (1024 - 100 - 40) / 190 = 4.
        int deler = (tabel.mBreedte - tabel.mLinks - 40) / 190;
        int teller = 0;
        for (int i = 0; i < tabel.mPages.size(); i++)
        {
            Image img = null;
            try
            {
                String tempstr = tabel.mPages.get(i).mSrc;
                if (tempstr.contains(".bmp"))
                {
                    bi = ImageIO.read(new File(tempstr));
                    ii = new ImageIcon(bi);
                    img = ii.getImage();
                }
                else
                {
                    img = new ImageIcon(tabel.mPages.get(i).mSrc).getImage();
                }
            }
            catch (Exception ex)
            {
            }
            PageIconButton pib = new PageIconButton(tabel.mPages.get(i).mName, img == null ? new ImageIcon() : new ImageIcon(img.getScaledInstance(140, 100, Image.SCALE_DEFAULT)));
            final int index = i;
            pib.addActionListener(new ActionListener()
            {

                public void actionPerformed(ActionEvent evt)
                {
                    btnPageIcon_clicked(index);
                }
            });
            // Tiles fill the rows left to right. With 4 per row, the sixth page (teller 5) lands
            // in row 1, column 1, at 190, 160.
            row = teller / deler;
            column = teller % deler;
            teller++;
            pib.setBounds(column * 180 + column * 10, row * 150 + row * 10, 180, 150);
            temp.add(pib);
        }

        // The scrollable height counts the rows in use, since row holds the last tile's row. For
        // example, 6 pages at 4 per row give 2 * 150 + 10 = 310 pixels.
        temp.setPreferredSize(new Dimension(tabel.mBreedte - tabel.mLinks - 10, (row + 1) * 150 + row * 10));

        TTScrollPane scrPane = new TTScrollPane(temp);
        scrPane.setBackground(mainpanel.getBackground());
        scrPane.setBorder(null);
        Pages[Pages.length - 1].add(scrPane, BorderLayout.CENTER);

        // Bottom bar with the version info and the wipe button
        JPanel bottom = new JPanel();
        bottom.setBackground(mainpanel.getBackground());
        bottom.setLayout(null);


        // In BorderLayout.SOUTH only the preferred height of 45 counts; the width is stretched to
        // the overview page, so the width values set here do not change the layout.
        bottom.setPreferredSize(new Dimension(1 - 10, 45));
        bottom.setMinimumSize(new Dimension(0, 45));
        bottom.setMaximumSize(new Dimension(1, 45));


        JLabel lblVersion = new JLabel();
        lblVersion.setBackground(Color.WHITE);
        lblVersion.setFont(new Font("Arial", Font.PLAIN, 12));
        lblVersion.setText(tabel.mProsoftVersion + " " + tabel.mRuntimeVersion);

        lblVersion.setSize(lblVersion.getPreferredSize());
        // The version text sits 10 pixels from the left, with its bottom 5 pixels above the bar's
        // bottom edge.
        lblVersion.setLocation(10, 45 - (lblVersion.getSize().height + 5));
        bottom.add(lblVersion);
        JButton btnWipe = new JButton(new ImageIcon(Home.class.getResource("/Images/SensorDisplay.gif")));
        btnWipe.setHorizontalTextPosition(SwingConstants.CENTER);
        btnWipe.setText("Wipe Screen");
        btnWipe.setBorder(null);
        // The wipe button sits at the right end of the bar at overview width minus 190, leaving 10
        // pixels to its right.
        btnWipe.setBounds(Pages[Pages.length - 1].getWidth() - 190, 0, 180, 45);
        btnWipe.addActionListener(new ActionListener()
        {

            public void actionPerformed(ActionEvent evt)
            {
                btnWipe_Clicked();
            }
        });
        bottom.add(btnWipe);
        Pages[Pages.length - 1].add(bottom, BorderLayout.SOUTH);
        Pages[Pages.length - 1].paint(Pages[Pages.length - 1].getGraphics());


        // Right arrow button
        ImageIcon ROff = new ImageIcon(Home.class.getResource("/Images/HeaderArrowRight.gif"));
        btnRight = new JButton(ROff);
        btnRight.setBorder(null);
        btnRight.setBounds(tabel.mBreedte - 57, tabel.mHeader, 57, 45);
        btnRight.addActionListener(new ActionListener()
        {

            public void actionPerformed(ActionEvent evt)
            {
                btnRight_Clicked();
            }
        });
        mainpanel.add(btnRight);

        //Add the iconfor the wipescreen
        wipe = new ImagePanel(new ImageIcon(Home.class.getResource("/Images/WipeScreenStatic.gif")).getImage());
        // The wipe overlay spans the whole main panel and, while visible and on top, covers every
        // control. btnWipe_Clicked shows it and WipeWatcher hides it 30 seconds later.
        wipe.setBounds(0, 0, mainpanel.getWidth(), mainpanel.getHeight());
        mainpanel.add(wipe);
        wipe.paint(wipe.getGraphics());

        // A mouse listener, even an empty one, makes Swing deliver clicks to this panel rather
        // than to the components beneath it, so nothing can be pressed while the overlay is shown.
        wipe.addMouseListener(new MouseAdapter()
        {

            @Override
            public void mouseClicked(MouseEvent evt)
            {
                // Swallow clicks while the wipe screen is shown
            }
        });

        wipe.setVisible(false);


        mainpanel.repaint();
        wipe.repaint();





        // Moves the logo and time labels in front of everything and the header image to the back,
        // so the header never hides them.
        if (tabel.mFullscreen)
        {
            mainpanel.setComponentZOrder(lblTeletask, 0);
            mainpanel.setComponentZOrder(lblTime, 0);
            mainpanel.setComponentZOrder(lblHeader, mainpanel.getComponentCount() - 1);
        }


        //Initialise the pagebuttons
        for (int i = 0; i < PageBtns.length; i++)
        {
            PageBtns[i].doClick();
        }

        PageBtns[0].doClick();





        // Build the reference list for the guitable
        tabel.BuildIconReferenceList();
        // Show only the items of the first icon
        setActiveIcon(1);

        //start the commport
        ConnectPort();

        updator = new Thread(new QueReader());
        updator.start();
        //Start the validator thread after the portinitialisation
        validator = new Thread(new GUIUpdater());
        validator.setPriority(3);
        validator.start();

        mAudio = tabel.mAudioFB;

    }

    /**
     * Only the right mouse button (BUTTON3) acts: it plays the click sound when enabled and
     * minimizes the frame. Other buttons are ignored.
     */
    private void Clock_Pressed(MouseEvent evt)
    {
        if (evt.getButton() == MouseEvent.BUTTON3)
        {
            if (mAudio)
            {
                audioClip.play();
            }
            mParent.setState(Frame.ICONIFIED);
        }
    }

    /**
     * Used by overview tiles and page-link items; a negative target is ignored. When the target
     * lies outside the strip shown, the strip is scrolled so the target becomes its leftmost
     * button before the page is shown.
     */
    private void btnPageIcon_clicked(int index)
    {
        if (index < 0)
        {
            return;
        }

        if (index < mLeftPage || index > mLeftPage + (mNumberPages - 1))
        {
            UpdateVisiblePages(index, true);
        }
        btnPage_clicked(index);
    }

    private void btnPage_clicked(int index)
    {
        // Switches to page index in these steps: closes any open popup and cancels its timer,
        // shows only that page, stops the cameras of the old page and starts those of the new one,
        // then recomputes popup visibility. ShowError also calls it to refresh the current page.
        if (mAudio)
        {
            audioClip.play();
        }
        pnlPop_FocusLost(false);
        // The overview panel is shown only when index is its own slot. Every real page other than
        // index is hidden and its button unchecked.
        Pages[Pages.length - 1].setVisible(index == Pages.length - 1);

        for (int i = 0; i < this.PageBtns.length; i++)
        {
            if (!(i == index))
            {
                Pages[i].setVisible(false);
                PageBtns[i].setState(false);
            }
        }
        // mVisiblePage still holds the old page here, so the old page's cameras stop before
        // mVisiblePage moves. Either call returns at once when its index is the overview.
        CamStartStop(mVisiblePage, false);
        CamStartStop(index, true);
        mVisiblePage = index;
        UpdatePopUps();
        // When index is the overview slot, PageBtns[index] throws ArrayIndexOutOfBoundsException.
        // The exception is caught, so the real page buttons simply stay unchecked.
        try
        {
            PageBtns[index].setState(true);
            Pages[index].setVisible(true);
            mainpanel.setBackground(tabel.mPages.get(index).mBackColor);
        }
        catch (java.lang.ArrayIndexOutOfBoundsException outofbound)
        {
        }

        
        // Moves an active banner's labels back to the front of the main panel after the page
        // change.
        if (mError != 0)
        {
            try
            {
                mainpanel.setComponentZOrder(lblMes1, 0);
                mainpanel.setComponentZOrder(lblMes2, 0);
            }
            catch (Exception ex)
            {
            }
        }

        mainpanel.repaint();

    }

    private void btnLeft_Clicked()
    {
        // Steps one page to the left, wrapping from page 0 to the last page, and does nothing on
        // the overview. A target outside the strip becomes its leftmost button: with 6 pages,
        // going left from page 0 puts page 5 first.
        if (mVisiblePage == Pages.length - 1)
        {
            return;
        }
        int pagetodisp = mVisiblePage - 1;
        if (mVisiblePage == 0)
        {
            pagetodisp = PageBtns.length - 1;
        }

        if (pagetodisp < mLeftPage || pagetodisp > mLeftPage + (mNumberPages - 1))
        {
            UpdateVisiblePages(pagetodisp, true);
        }
        btnPage_clicked(pagetodisp);
    }

    private void lblHoek_MouseClicked()
    {
        // Shows the overview page: closes popups, stops the current page's cameras, unchecks every
        // page button and hides every real page, then sets mVisiblePage to the overview slot.
        pnlPop_FocusLost(false);
        CamStartStop(mVisiblePage, false);
        for (int i = 0; i < PageBtns.length; i++)
        {
            PageBtns[i].setState(false);
        }
        for (int i = 0; i < Pages.length - 1; i++)
        {
            Pages[i].setVisible(false);
        }
        Pages[Pages.length - 1].setVisible(true);
        mVisiblePage = Pages.length - 1;
        mainpanel.setBackground(Color.WHITE);
        
        
        if (mError != 0)
        {
            mainpanel.setComponentZOrder(lblMes1, 0);
            mainpanel.setComponentZOrder(lblMes2, 0);
            mainpanel.repaint();
        }
        
    }

    private void btnRight_Clicked()
    {
        // Steps one page to the right, wrapping from the last page to page 0. Through
        // UpdateVisiblePages(page, false), a target outside the strip becomes its rightmost
        // button.
        if (mVisiblePage == Pages.length - 1)
        {
            return;
        }
        int pagetodisp = mVisiblePage + 1;
        if (mVisiblePage == PageBtns.length - 1)
        {
            pagetodisp = 0;
        }

        if (pagetodisp < mLeftPage || pagetodisp > mLeftPage + (mNumberPages - 1))
        {
            UpdateVisiblePages(pagetodisp, false);
        }
        btnPage_clicked(pagetodisp);
    }

    /**
     *
     * @param evt
     * @param page int: the page the item belongs to
     * @param item int: the item that has been clicked
     */
    public void btnItem_clicked(ActionEvent evt, int page, int item)
    {
        // Handles a click on an item button. Any open popup is closed first, then the item's
        // function decides whether a popup opens next to the button, a command is sent, or a page
        // is shown.
        if (mAudio)
        {
            audioClip.play();
        }
        // close the current opened panel
        pnlPop_FocusLost(false);

        Item it = tabel.mPages.get(page).mItems.get(item);
        int cen = it.mCen;
        int fnc = it.mFnc;
        int ld = it.mLd;
        int level = it.getLevel();
        // Level -1 marks an item still waiting for its report (set by InvalidateAll and SetItem).
        // Clicks on it are ignored until UpdateGUI sets a real level.
        if (level == -1)
        {
            return;
        }
        // A default-open item already shows its popup on the page, so its button acts only in the
        // overview, where mActiveIcon is 0 and UpdatePopUps hides those popups.
        if (it.mDefaultOpen && mActiveIcon != 0)
        {
            return;
        }

        int br, ho;
        Point center, p;

        switch (fnc)
        {
            // Each popup gets a fixed size, here 99 by 289, and CalculateLocation places it next
            // to the clicked button's center. It is added on top of the visible page and closed by
            // a PopWatcher after 10 seconds unless pnlPop_Clicked restarts the countdown.
            case NbtConstants.FNC_DIM:
                br = 99;
                ho = 289;
                center = ((CheckButton) evt.getSource()).getCenter();
                p = CalculateLocation(center, br, ho);

                pnlDim = new DimPanel(this, br, ho, ld, cen, level, it.mReadOnly, it.mIcon);

                pnlDim.setBounds(p.x, p.y, br, ho);
                Pages[mVisiblePage].add(pnlDim);
                Pages[mVisiblePage].setComponentZOrder(pnlDim, 0);
                Pages[mVisiblePage].invalidate();
                // A fresh Timer is needed because pnlPop_FocusLost has just cancelled the previous
                // one, and a cancelled java.util.Timer cannot schedule new tasks.
                mTimer = new Timer();
                mTimer.schedule(new PopWatcher(), 10000);
                break;

            case NbtConstants.FNC_MTRSTARTSTOP:
            case NbtConstants.FNC_MTRUPDOWN: // Motor request
                // Read-only motors do nothing. Without a popup, the click sends level 3 directly,
                // which SetItem turns into setting 6 for any motor.
                if (!it.mReadOnly)
                {
                    if (it.mShowPopup)
                    {
                        br = 186;
                        ho = 92;
                        center = ((CheckButton) evt.getSource()).getCenter();
                        p = CalculateLocation(center, br, ho);

                        pnlMot = new MotorPanel(this, tabel.mMotors.get(new Integer(ld)), ld, cen, it.mReadOnly);

                        pnlMot.setBounds(p.x, p.y, br, ho);
                        Pages[mVisiblePage].add(pnlMot);
                        Pages[mVisiblePage].setComponentZOrder(pnlMot, 0);
                        Pages[mVisiblePage].invalidate();
                        mTimer = new Timer();
                        mTimer.schedule(new PopWatcher(), 10000);
                    }
                    else
                    {
                        SetItem(cen, NbtConstants.FNC_MTRSTARTSTOP, ld, 3);
                    }
                }
                break;

            case NbtConstants.FNC_SENSOR: // Sensor request
                br = 186;
                ho = 186;
                center = ((CheckButton) evt.getSource()).getCenter();
                p = CalculateLocation(center, br, ho);
                pnlSens = new SensPanel(this, tabel.mSensors.get(new Integer((it.mCen << 8) | it.mLd)), ld, it.mReadOnly, it.mIcon);
                // Only the location is set, so the sensor popup keeps the size it gives itself; br
                // and ho only steer CalculateLocation.
                pnlSens.setLocation(p.x, p.y);

                Pages[mVisiblePage].add(pnlSens);
                Pages[mVisiblePage].setComponentZOrder(pnlSens, 0);
                Pages[mVisiblePage].invalidate();
                mTimer = new Timer();
                mTimer.schedule(new PopWatcher(), 10000);
                break;

            case NbtConstants.FNC_AUDZONE: // Audio + Shift audio (66)
            case NbtConstants.FNC_AUDEXT:
                br = 233;
                ho = 186;
                center = ((CheckButton) evt.getSource()).getCenter();
                p = CalculateLocation(center, br, ho);

                pnlAud = new AudPanel(this, tabel.mAudio.get(new Integer(ld)), ld, cen, it.mReadOnly, it.mIcon);

                pnlAud.setBounds(p.x, p.y, br, ho);
                Pages[mVisiblePage].add(pnlAud);
                Pages[mVisiblePage].setComponentZOrder(pnlAud, 0);
                Pages[mVisiblePage].invalidate();
                it.getButton().repaint();
                mTimer = new Timer();
                mTimer.schedule(new PopWatcher(), 10000);
                break;

            case NbtConstants.FNC_RGB: // Color Chooser
                br = 301;
                ho = 289;
                mColorChooser = new ColorChooser(this, it.mCen, it.mLd, it.mLevel, it.mReadOnly, it.mIcon);
                center = ((CheckButton) evt.getSource()).getCenter();
                p = CalculateLocation(center, br, ho);

                mColorChooser.setBounds(p.x, p.y, br, ho);
                Pages[mVisiblePage].add(mColorChooser);
                Pages[mVisiblePage].setComponentZOrder(mColorChooser, 0);
                Pages[mVisiblePage].invalidate();
                mTimer = new Timer();
                mTimer.schedule(new PopWatcher(), 10000);
                break;

            case NbtConstants.FNC_CAM:
                center = ((CheckButton) evt.getSource()).getCenter();
                p = CalculateLocation(center, it.mDisplayRect.width, it.mDisplayRect.height);
                // Camera popups use the item's display size and start streaming at once. They stay
                // open 30 seconds, and pnlPop_FocusLost stops the camera before removing it.
                pnlCam = new Camera(it.mTarget, p.x, p.y, it.mDisplayRect.width, it.mDisplayRect.height, it.mIcon);
                pnlCam.start();
                Pages[mVisiblePage].add(pnlCam);
                Pages[mVisiblePage].setComponentZOrder(pnlCam, 0);
                Pages[mVisiblePage].invalidate();
                mTimer = new Timer();
                mTimer.schedule(new PopWatcher(), 30000);
                break;
            case NbtConstants.FNC_URL:
                center = ((CheckButton) evt.getSource()).getCenter();
                p = CalculateLocation(center, it.mDisplayRect.width, it.mDisplayRect.height);
                pnlUrl = new UrlPanel(it.mTarget, p.x, p.y, it.mDisplayRect.width, it.mDisplayRect.height, it.mIcon);
                Pages[mVisiblePage].add(pnlUrl);
                Pages[mVisiblePage].setComponentZOrder(pnlUrl, 0);
                Pages[mVisiblePage].invalidate();
                mTimer = new Timer();
                mTimer.schedule(new PopWatcher(), 10000);
                break;

            case NbtConstants.FNC_GUIGOTOPAGE:
                // Page links reuse btnPageIcon_clicked, so the strip scrolls to the target page
                // when needed.
                btnPageIcon_clicked(it.mPageTarget);
                break;

            default:
                // All other functions toggle: any level above 0 sends LVL_OFF and level 0 sends
                // LVL_ON. Read-only items ignore the click.
                if (!it.mReadOnly)
                {
                    if (!(level > 0))
                    {
                        SetItem(cen, fnc, ld, NbtConstants.LVL_ON);
                    }
                    else
                    {
                        SetItem(cen, fnc, ld, NbtConstants.LVL_OFF);
                    }
                }
        }


    }

    private void btnIcon_clicked(ActionEvent evt, int index)
    {
        // Plays the click sound if enabled and applies the icon filter. index is 1 to 7 from the
        // icon buttons, or 0 from the overview button.
        if (mAudio)
        {
            audioClip.play();
        }

        setActiveIcon(index);
    }

    private void Page_MouseClicked()
    {
        //Close the opened panel
        pnlPop_FocusLost(false);
    }

    private void btnWipe_Clicked()
    {
        // Shows the wipe overlay on top of everything for 30 seconds. Each click creates its own
        // Timer, so clicking again during a wipe schedules a second hide without cancelling the
        // first.
        wipe.setVisible(true);
        mainpanel.setComponentZOrder(wipe, 0);
        wipe.paint(wipe.getGraphics());
        mainpanel.repaint();
        wipe.repaint();
        Timer wipetime = new Timer();
        wipetime.schedule(new WipeWatcher(), 30000);
    }

    /**
     * This method uses the url to generate an image.
     * The url should lead to an image resource.
     * The image will be returned in an Image object, or null when the url is malformed.
     */
    public Image getImage(String name)
    {
        URL url;
        try
        {
            // ImageIcon waits for the image to load. A well-formed URL that cannot be read does
            // not throw here and still returns an Image object rather than null.
            url = new URL(name);
            return new ImageIcon(url).getImage();
        }
        catch (MalformedURLException mue)
        {
            return null;

        }

    }

    /**
     * Sets the actice icon and make all item visible that have that icon
     * @param index
     */
    private void setActiveIcon(int index)
    {
        // Closes any popup first, since it may belong to an icon about to be hidden.
        pnlPop_FocusLost(false);
        // Set the correct button checked or not
        for (int i = 0; i < IconBtns.length; i++)
        {
            // For buton 8 set the index to 0 (Overview)
            if (i == index - 1 || (index == 0 && i == 7))
            {
                IconBtns[i].setState(true);
            }
            else
            {
                IconBtns[i].setState(false);
            }
        }
        // For a real icon, the items of the previous icon are hidden first. When coming from the
        // overview (mActiveIcon 0), the items of all icons 1 to 7 are hidden instead. The new
        // icon's items are then shown; default-open popups are handled separately by UpdatePopUps.
        if (index != 0)
        {
            // First hide the old icon only find the former button not any default open popups yet
            Integer key = new Integer(mActiveIcon);
            if (key != 0 && tabel.mIconRefs.containsKey(key))
            {
                ArrayList<Item> refs = tabel.mIconRefs.get(key);
                for (int i = 0; i < refs.size(); i++)
                {
                    try
                    {
                        refs.get(i).setVisible(false);
                    }
                    catch (java.lang.NullPointerException npe)
                    {
                    }
                }
            }
            else
            {
                for (int i = 1; i < 8; i++)
                {
                    key = new Integer(i);
                    if (tabel.mIconRefs.containsKey(key))
                    {
                        ArrayList<Item> refs = tabel.mIconRefs.get(key);
                        for (int j = 0; j < refs.size(); j++)
                        {
                            try
                            {
                                refs.get(j).setVisible(false);
                            }
                            catch (java.lang.NullPointerException npe)
                            {
                            }
                        }
                    }
                }
            }
            mActiveIcon = index;
            // The cameras of the visible page restart after mActiveIcon changes, because
            // CamStartStop runs only cameras of the active icon or of icon 0 and stops the rest.
            CamStartStop(mVisiblePage, true);
            // Now make the new icon visible
            UpdatePopUps();
            key = new Integer(mActiveIcon);
            if (tabel.mIconRefs.containsKey(key))
            {
                ArrayList<Item> refs = tabel.mIconRefs.get(key);
                for (int i = 0; i < refs.size(); i++)
                {
                    try
                    {
                        refs.get(i).setVisible(true);
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        }
        else
        {
            // Overview: show the items of all icons
            Integer key = new Integer(mActiveIcon);
            // The overview shows every item of icons 1 to 7 and stops all cameras of the visible
            // page. Because mActiveIcon is now 0, UpdatePopUps hides every popup.
            for (int i = 1; i < 8; i++)
            {
                key = new Integer(i);
                if (tabel.mIconRefs.containsKey(key))
                {
                    ArrayList<Item> refs = tabel.mIconRefs.get(key);
                    for (int j = 0; j < refs.size(); j++)
                    {
                        try
                        {
                            refs.get(j).setVisible(true);
                        }
                        catch (java.lang.NullPointerException npe)
                        {
                        }
                    }
                }
            }
            mActiveIcon = 0;
            CamStartStop(mVisiblePage, false);

            UpdatePopUps();

        }
        // A banner that is up is moved back in front after the visibility changes.
        if (mError != 0)
        {
            mainpanel.setComponentZOrder(lblMes1, 0);
            mainpanel.setComponentZOrder(lblMes2, 0);
            mainpanel.repaint();
        }
        
    }

    /**
     * Calculates the correct location for the given popup nicely in the available screenspace
     * @param center
     * @param br
     * @param ho
     * @return
     */
    private Point CalculateLocation(Point center, int br, int ho)
    {
        // By default the popup is placed above and to the left of the button center. It flips
        // below when it would start above ho / 20 and fits below, and flips right when it would
        // start left of br / 10 and fits there. Example: center 300, 100 with a 99 by 289 popup
        // and hoogte 718 gives ypos -189, flipped to 100, and xpos 201, kept.
        int xpos, ypos;
        int breedte = tabel.mBreedte - tabel.mLinks; // backroundbreedte - afstand vanblindbutton
        int hoogte = tabel.mHoogte - tabel.mBoven; // backgroundhoogte - de afstand vanbovenblind buttom

        ypos = center.y - ho;
        if (ypos < ho / 20 && center.y + ho < hoogte)
        {
            ypos = center.y;
        }
        xpos = center.x - br;
        if (xpos < br / 10 && center.x + br < breedte)
        {
            xpos = center.x;
        }
        return new Point(xpos, ypos);
    }

    private void pnlPop_FocusLost(boolean thread)
    {
        // thread is true when PopWatcher calls this on the timer's own thread. The timer is then
        // not cancelled, since it is the one running this task. Every other caller cancels it, so
        // a pending auto-close cannot act later.
        if (!thread)
        {
            mTimer.cancel();
        }
        try
        {
            // Removes each popup field from the visible page; removing a component that is not a
            // child of that page has no effect.
            if (pnlDim != null)
            {
                Pages[mVisiblePage].remove(pnlDim);
            }
            if (pnlSens != null)
            {
                Pages[mVisiblePage].remove(pnlSens);
            }
            if (pnlAud != null)
            {
                Pages[mVisiblePage].remove(pnlAud);
            }
            if (pnlMot != null)
            {
                Pages[mVisiblePage].remove(pnlMot);
            }
            if (mColorChooser != null)
            {
                Pages[mVisiblePage].remove(mColorChooser);
            }
            if (pnlCam != null)
            {
                pnlCam.stop();
                Pages[mVisiblePage].remove(pnlCam);
            }
            if (pnlUrl != null)
            {
                Pages[mVisiblePage].remove(pnlUrl);
            }
        }
        catch (NullPointerException npe) { } // Throw away
        // All popup fields are cleared so UpdateGUI no longer refreshes closed popups.
        mColorChooser = null;
        pnlDim = null;
        pnlSens = null;
        pnlAud = null;
        pnlMot = null;
        pnlCam = null;
        pnlUrl = null;
        Pages[mVisiblePage].repaint();

        if (tabel.mFullscreen)
        {
            lblTeletask.repaint();
            lblTime.repaint();
        }
        // A banner that is up is moved back in front and the main panel repainted.
        if (mError != 0)
        {
            try
            {
                mainpanel.setComponentZOrder(lblMes1, 0);
                mainpanel.setComponentZOrder(lblMes2, 0);
            }
            catch (Exception ex)
            {
            }
        }
        if (mError != 0)
        {
            mainpanel.repaint();
        }
    }

    public void pnlPop_Clicked()
    {
        // Plays the click sound and restarts the 10-second auto-close countdown from zero. The old
        // Timer is cancelled and replaced, because a cancelled one cannot be reused.
        if (mAudio)
        {
            audioClip.play();
        }
        mTimer.cancel();
        mTimer = new Timer();
        mTimer.schedule(new PopWatcher(), 10000);
    }

    private void UpdateVisiblePages(int page, boolean left)
    {
        // Rebuilds the strip so page sits at the left end (left true) or the right end (left
        // false), wrapping past either end. All buttons are hidden first, so buttons outside the
        // new window stay hidden.
        for (int i = 0; i < PageBtns.length; i++)
        {
            try
            {
                PageBtns[i].setVisible(false);
                mainpanel.remove(PageBtns[i]);
            }
            catch (Exception e)
            {
            }
        }
        if (left)
        {
            mLeftPage = page;
        }
        else
        {
            // Example with 6 pages and 4 slots: page 0 placed at the right gives mLeftPage 0 - 3 =
            // -3, wrapped to 6 - 3 = 3, so buttons 3, 4, 5 and 0 are shown.
            mLeftPage = page - (mNumberPages - 1);
        }
        if (mLeftPage < 0)
        {
            mLeftPage = PageBtns.length + mLeftPage;
        }
        for (int i = 0; i < mNumberPages; i++)
        {
            int j = mLeftPage + i;
            if (j >= PageBtns.length)
            {
                j -= PageBtns.length;
            }
            if (i == mNumberPages - 1)
            {
                // Same widths as in the constructor: the last slot fills the rest of the strip.
                PageBtns[j].setBounds(i * mKnopBreedte + i * 2, 0, pnlPageBtns.getWidth() - (i * mKnopBreedte + i * 2), 45);
            }
            else
            {
                PageBtns[j].setBounds(i * mKnopBreedte + 2 * i, 0, mKnopBreedte, 45);
            }
            PageBtns[j].setVisible(true);
            pnlPageBtns.add(PageBtns[j]);
        }
        pnlPageBtns.repaint();
    }

    private void CamStartStop(int index, boolean start)
    {
        // The overview page has no cameras
        if (index == Pages.length - 1)
        {
            return;
        }
        // Refresh the url panels of the page when it is shown
        Enumeration e = tabel.mPages.get(index).pnlPopUps.elements();
        while (e.hasMoreElements())
        {
            Object pop = e.nextElement();
            if (pop.getClass() == UrlPanel.class && start)
            {
                UrlPanel up = (UrlPanel) pop;
                up.UpdateUrl();
            }
        }
        for (int i = 0; i < tabel.mPages.get(index).mCams.size(); i++)
        {
            Camera cam = tabel.mPages.get(index).mCams.get(i);
            if (start && (cam.mIcon == mActiveIcon || cam.mIcon == 0))
            {
                cam.start();
            }
            else
            {
                cam.stop();
            }
            cam.setVisible(start);
        }
    }

    private void UpdatePopUps()
    {
        // A popup on the visible page is shown only when a real icon is active, its icon matches
        // or is 0, and IsValidPopup finds none of its keys waiting. On the overview page
        // tabel.mPages.get throws, and the catch leaves every popup as it was.
        try
        {
            // Show only the valid popups of the active icon on the visible page
            Enumeration e = tabel.mPages.get(mVisiblePage).pnlPopUps.elements();
            while (e.hasMoreElements())
            {
                PopUpPanel pup = (PopUpPanel) e.nextElement();
                if (mActiveIcon != 0 && (pup.mIcon == mActiveIcon || pup.mIcon == 0) && IsValidPopup(pup))
                {
                    pup.setVisible(true);
                }
                else
                {
                    pup.setVisible(false);
                }
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Runs on the Timer's own thread after the delay and closes the open popup. It passes true so
     * pnlPop_FocusLost does not cancel the timer running this task.
     */
    private class PopWatcher extends TimerTask
    {

        public void run()
        {
            pnlPop_FocusLost(true);
        }
    }

    /**
     * Hides the wipe overlay when its 30-second delay ends, running on the Timer's thread.
     */
    private class WipeWatcher extends TimerTask
    {

        public void run()
        {
            wipe.setVisible(false);
        }
    }

    /**
     * Runs with a test license: at once and then every hour RecalEvaluation shows the days left,
     * or ends the program when none are left. Returns when interrupted.
     */
    private class Counter implements Runnable
    {

        public void run()
        {
            while (true)
            {
                RecalEvaluation();
                try
                {
                    Thread.sleep(3600000L);
                }
                catch (InterruptedException ex)
                {
                    return;
                }
            }
        }
    }

    /**
     * Drains objects from the port. A LicenseData goes to StartCom and a ReportData to UpdateGUI;
     * other types are dropped and a null result is only logged. The loop ends once mStop is set.
     */
    private class QueReader implements Runnable
    {

        public void run()
        {
            while (!mStop)
            {
                Object o = port.pop();
                if (o != null)
                {
                    if (o instanceof LicenseData)
                    {
                        StartCom(((LicenseData) o).mLic);
                    }
                    else if (o instanceof ReportData)
                    {
                        ReportData rep = (ReportData) o;
                        UpdateGUI(rep.mCen, rep.mFnc, rep.mLd, rep.mError, rep.mData);
                    }
                }
                else
                {
                    Log("QueReaded, object popped = null");
                }
            }
        }
    }

    /**
     * Keeps the connection with the central unit and periodically requests
     * the state of the invalidated items and the logged functions
     */
    private class GUIUpdater implements Runnable
    {

        public void run()
        {
            // Each pass first makes sure of a connection. A failed ConnectPort closes the port and
            // waits 5 seconds. A connected but not activated port skips the requests but still
            // waits 10 seconds.
            while (true)
            {
                //Connect to the central unit
                if (!ConnectPort())
                {
                    Log("GUI unable to connect, waiting to try again...");
                    port.Close();
                    try
                    {
                        Thread.sleep(5000L);
                    }
                    catch (InterruptedException ex)
                    {
                    }
                }
                else
                {
                    if (port.IsActivated())
                    {
                        //need a license to run
                        if (mLicType != 0)
                        {
                            //Start requesting data
                            try
                            {
                                if (mGroupInvalid.size() > 0)
                                {
                                    int err;
                                    // One count per round while group reads are pending. UpdateGUI
                                    // resets the count on any report, so it only grows while the
                                    // central unit stays silent.
                                    mAnswerReceived++;
                                    Enumeration e = mGroupInvalid.keys();
                                    while (e.hasMoreElements())
                                    {
                                        Integer cenfnc = (Integer) e.nextElement();
                                        // The key is unpacked the way InvalidateAll packed it: key
                                        // 0x20001 gives fnc 1 and cen 2.
                                        int fnc = cenfnc.intValue() & 0xFFFF;
                                        int cen = ((cenfnc.intValue() & 0xFFFF0000) / 0x10000);

                                        err = port.FunctionGroupGet((byte) cen, fnc, (ArrayList) mGroupInvalid.get(cenfnc));
                                        if (err < 0)
                                        {
                                            Log("FunctionGroupGet not send: " + err);
                                        }
                                    }
                                }
                                // Single reads go out for every output set by the GUI and not yet
                                // reported back. mStop is checked between requests, so Stop does
                                // not wait for the whole list.
                                if (mInvalid.size() > 0)
                                {
                                    mAnswerReceived++;
                                    Enumeration e = mInvalid.keys();
                                    while (e.hasMoreElements())
                                    {
                                        //For all invalidated items request the data
                                        if (mStop)
                                        {
                                            return;
                                        }
                                        HashKey temp = (HashKey) e.nextElement();
                                        int err = port.FunctionGet((byte) temp.mCen, temp.mFnc, temp.mLd);
                                        if (err < 0)
                                        {
                                            Log("FunctionGet not send: " + err);
                                        }
                                    }
                                }
                                else
                                {
                                    // Nothing invalid to request, refresh the next log
                                    int err = port.FunctionLog((Integer) mLogs.get(mTeller), 0xFF);
                                    if (err < 0)
                                    {
                                        Log("FunctionLog not send: " + err);
                                    }

                                    mTeller++;
                                    if (mTeller >= mLogs.size())
                                    {
                                        mTeller = 0;
                                    }
                                }
                            }
                            catch (Exception ex)
                            {
                                Log("Update Error: " + ex.getMessage() + " - " + ex.getLocalizedMessage());
                            }
                        }
                        else
                        {
                            Log("GUI no licence to run");
                            return;
                        }
                    }

                    //wait 10 Seconds for an update
                    try
                    {
                        if (mStop)
                        {
                            Log("GUI Stop updating");
                            return;
                        }
                        // The 10-second sleep ends early when StartCom interrupts this thread, so
                        // requests go out as soon as a license arrives.
                        Thread.sleep(10000L);
                    }
                    catch (InterruptedException ex)
                    {
                        Log("Start receiving...");
                    }
                    // More than 5 counted rounds without any report raise error 1, which also
                    // marks every output waiting, and close the port; the next pass reconnects.
                    // Since a round can count twice, this can happen after three silent rounds.
                    if (mAnswerReceived > 5)
                    {
                        ShowError("Communication Error", "No central unit connected", 1);
                        port.Close();
                    }

                }
            }


        }
    }

    private boolean ConnectPort()
    {
        // Creates the port on the first call only, choosing serial or network mode from the table,
        // then tries Connect up to three times. Success clears banner 1; failure shows the socket
        // error banner and returns false.
        if (port == null)
        {
            //test mode
            int eval = -1;
            eval = tabel.GetEvaluation();

            String option = "normal";

            // Demo mode forces the port to serial with number -1, sets mStop so the worker threads
            // end, and sets every item to level 0. InvalidateAll runs before mNoCentral is set,
            // because it returns at once when mNoCentral is true.
            if (tabel.GetValue())
            {
                tabel.mSerialPort = true;
                tabel.mPortNr = -1;
                mStop = true;
                try
                {
                    // On the constructor's first call validator is still null, so join throws and
                    // the exception is swallowed. The worker threads started afterwards see mStop
                    // and return.
                    validator.join();
                }
                catch (Exception e)
                {
                }
                InvalidateAll(false);
                mNoCentral = true;
                ShowError("DEMO MODE", "No central Unit", 2);
            }
            else if (eval != -1)
            {
                // A valid evaluation count selects the "test" option. The option text is prefixed
                // to tabel.mCentrales in the port's configuration string.
                option = "test";
            }



            if (tabel.mSerialPort)
            {
                port = new Tds_Port(tabel.mPortNr, option + tabel.mCentrales);
            }
            else
            {
                port = new Tds_Port(tabel.mServerName, tabel.mPortNr, option + tabel.mCentrales);
            }
            //Add the Event listeners
            port.addExtendedReportListener(new ExtendedReportListener()
            {

                public void ReportOccurred(byte cen, int fnc, int nr, int err, short[] data)
                {
                    UpdateGUI(cen, fnc, nr, err, data);
                }
            });
            port.addLicenseListener(new LicenseListener()
            {

                public void LicReceived(byte lic)
                {
                    StartCom(lic);
                }
            });
            Log("GUI Port opened");
        }
        for (int i = 0; i < 3; i++)
        {
            if (port.Connect())
            {
                HideError(1);

                return true;
            }
        }
        ShowError("Communication Error", "Cannot Connect to the specified Socket", 1);

        return false;
    }

    private void LoadGuiTable(String filename)
    {
        // Read the gui data file into the GUITable Xml format
        XmlReader r = new XmlReader(filename);
        // Reads the table or ends the program; mainpanel is still null here, so the error dialog
        // has no owner. Afterwards the item reference list is built and every item is marked as
        // waiting.
        tabel = r.Read();
        if (tabel == null)
        {
            JOptionPane.showMessageDialog(mainpanel, "Failed to read the Data for this GUI", "IXDANO Error", JOptionPane.INFORMATION_MESSAGE);
            System.exit(0);
        }
        // Create item reference list
        tabel.BuildReferenceList();

        // Data files not made with PROSOFT SUITE V2.80 use the new protocol
        if (!tabel.mProsoftVersion.startsWith("PROSOFT SUITE V2.80"))
        {
            // mNewProtocol is a static GuiTable flag. It is set for every version string other
            // than the one checked, and is never cleared here.
            GuiTable.mNewProtocol = true;
        }

        // Invalidate all items in the guitable
        InvalidateAll(true);
    }

    private void InvalidateAll(boolean invalid)
    {
        // With invalid true, marks every output as waiting (level -1) and fills mLogs and
        // mGroupInvalid for GUIUpdater. With invalid false, sets every level to 0 and clears
        // mInvalid. Both modes first clear mLogs and mGroupInvalid, and nothing at all happens in
        // demo mode.
        if (mNoCentral)
        {
            return;
        }
        mLogs.clear();
        mGroupInvalid.clear();
        Enumeration e = tabel.mIRefs.elements();
        while (e.hasMoreElements())
        {
            ArrayList temp = (ArrayList) e.nextElement();
            // mIRefs groups all the items tied to one output; the first item stands for the
            // group's cen, fnc and ld.
            Item it = (Item) temp.get(0);

            // Invalidate item
            if (invalid)
            {
                // Do not invalidate a camera, url or pagebutton
                if (!(it.mFnc == NbtConstants.FNC_GUIGOTOPAGE || it.mFnc == NbtConstants.FNC_CAM || it.mFnc == NbtConstants.FNC_URL))
                {
                    for (Iterator i = temp.iterator(); i.hasNext();)
                    {
                        Item ite = (Item) i.next();
                        ite.setLevel(-1);
                    }
                }

                // Add it to the dataloger list
                if (!mLogs.contains(new Integer(it.mFnc)) && it.mFnc != NbtConstants.FNC_URL && it.mFnc != NbtConstants.FNC_GUIGOTOPAGE && it.mFnc != NbtConstants.FNC_CAM)
                {
                    mLogs.add(new Integer(it.mFnc));
                }

                // Page links, cameras and URL items take no part in the group reads below.
                switch (it.mFnc)
                {
                    case NbtConstants.FNC_GUIGOTOPAGE:
                    case NbtConstants.FNC_CAM:
                    case NbtConstants.FNC_URL:
                        continue;
                }
                // cen goes in the high 16 bits and fnc in the low 16: cen 2 and fnc 1 give 0x20001
                // = 131073, which GUIUpdater decodes again.
                Integer cenfnc = new Integer(it.mCen * 0x10000 | it.mFnc);
                ArrayList<Integer> outputs;
                if (mGroupInvalid.containsKey(cenfnc))
                {
                    outputs = (ArrayList) mGroupInvalid.get(cenfnc);
                }
                else
                {
                    outputs = new ArrayList<Integer>();
                    mGroupInvalid.put(cenfnc, outputs);
                }
                outputs.add(new Integer(it.mLd));

            }
            else
            {
                for (Iterator i = temp.iterator(); i.hasNext();)
                {
                    Item ite = (Item) i.next();
                    ite.setLevel(0);
                }
            }
        }

        if (!invalid)
        {
            mInvalid.clear();
        }

    }

    private void StartCom(byte lic)
    {
        // Reacts to the license type. 0 and 3 show a message and exit; 1 shows the remaining test
        // days and starts the hourly Counter. Every remaining type then opens the function logs
        // and restarts or wakes GUIUpdater.
        mLicType = lic;

        if (mLicType == 0)
        {
            JOptionPane.showMessageDialog(mParent, "No License available to run this GUI\nGUI Runtime will be closed", "HOMECONTROL", JOptionPane.ERROR_MESSAGE);
            System.exit(0);
        }
        else if (mLicType == 3)
        {
            JOptionPane.showMessageDialog(mParent, "The serialnumber of the central unit at " + tabel.mServerName + "is different from the serialnumber in the GUI DATA files\nGUI Runtime will be closed", "HOMECONTROL", JOptionPane.ERROR_MESSAGE);
            System.exit(0);

        }
        else if (mLicType == 1)
        {
            int eval = -1;
            eval = tabel.GetEvaluation();
            ShowError("TEST MODE", eval + " Days remaining", 2);
            counter = new Thread(new Counter());
            counter.start();

        }
        Log("Licence received, opening logs.");

        mLicense = true;
        int result = 0;
        // Opens one log per function in mLogs, and stops at the first nonzero result.
        for (Iterator i = mLogs.iterator(); i.hasNext() && (result == 0);)
        {
            result = port.FunctionLog((Integer) i.next(), 0xFF);
            if (result < 0)
            {
                Log("Unable to open log");
            }
        }
        mAnswerReceived = 0;
        Log("GUI Ready to run");
        // A dead updater, such as one that ended for lack of a license, is replaced by a new
        // thread. A live one is interrupted to cut its 10-second sleep short.
        if (validator != null)
        {
            if (!validator.isAlive())
            {
                validator = new Thread(new GUIUpdater());
                validator.setPriority(3);
                validator.start();
            }
            else
            {
                try { validator.interrupt(); } catch (Exception e) { }
            }
        }

    }

    public void RecalEvaluation()
    {
        // Called by Counter each hour. A result of -1 ends the program with exit code -1, and any
        // other count is shown as banner 2. Other license types do nothing.
        int eval = -1;
        if (mLicType == 1)
        {
            eval = tabel.GetEvaluation();
            if (eval == -1)
            {
                System.exit(eval);
            }
            else
            {
                ShowError("EVALUATION MODE", eval + " Days remaining", 2);
            }
        }
    }

    public void SetItem(int cen, int fnc, int ld, int lvl)
    {
        // Sends a set command and marks the output as waiting. Every linked item goes to level -1
        // (except in demo mode) and the key goes into mInvalid, so GUIUpdater keeps asking for it
        // until UpdateGUI receives the report.
        byte setting = 0;

        // Motors are always sent as function 6
        if (fnc == NbtConstants.FNC_MTRUPDOWN || fnc == NbtConstants.FNC_MTRSTARTSTOP)
        {
            fnc = NbtConstants.FNC_MTRSTARTSTOP;
        }

        // Set all linked output buttons to loading level
        HashKey key = new HashKey(cen, fnc, ld);
        // Items are looked up under the normalized function, so a motor item registered only under
        // FNC_MTRUPDOWN is not found here.
        ArrayList itemlist = (ArrayList) tabel.mIRefs.get(key);

        // Invalidate the level in the gui and send update request
        if (!mNoCentral && itemlist != null)
        {
            for (int i = 0; i < itemlist.size(); i++)
            {
                ((Item) itemlist.get(i)).setLevel(-1);
            }
        }

        // Add to invalid hashtable if not done already
        if (itemlist != null && !mInvalid.containsKey(key))
        {
            mInvalid.put(key, itemlist.get(0));
        }

        // Check if 0 or 255 must be send
        switch (fnc)
        {
            case NbtConstants.FNC_MTRSTARTSTOP:
                setting = 6;
                break;
            case NbtConstants.FNC_DIM:
                setting = (byte) lvl;
                break;
            default:
                if (lvl == NbtConstants.LVL_OFF)
                {
                    setting = NbtConstants.LVL_OFF;
                }
                else
                {
                    setting = (byte) NbtConstants.LVL_ON;
                }
        }
        // mLicense stays false until StartCom runs, and is passed with every set command.
        port.FunctionSet((byte) cen, fnc, ld, setting, mLicense);
    }

    public void SetSensor(int cen, int ld, byte setting)
    {
        // Same waiting logic as SetItem for a sensor output, but only for keys present in mIRefs
        // and never in demo mode. The setting byte is forwarded unchanged.
        HashKey key = new HashKey(cen, NbtConstants.FNC_SENSOR, ld);
        if (!mNoCentral && tabel.mIRefs.containsKey(key))
        {
            ArrayList itemlist = (ArrayList) tabel.mIRefs.get(key);
            for (int i = 0; i < itemlist.size(); i++)
            {
                ((Item) itemlist.get(i)).setLevel(-1);
            }
            if (!mInvalid.containsKey(key))
            {
                mInvalid.put(key, itemlist.get(0));
            }
        }
        port.FunctionSet((byte) cen, NbtConstants.FNC_SENSOR, ld, setting, mLicense);

    }

    public void SetLCD(int Button, int Ld)
    {
    }

    public void SetAudio(int cen, int ld, int setting)
    {
        // Like SetSensor for an audio zone, except that the item levels are reset to -1 even in
        // demo mode.
        HashKey key = new HashKey(cen, NbtConstants.FNC_AUDZONE, ld);
        if (tabel.mIRefs.containsKey(key))
        {
            ArrayList itemlist = (ArrayList) tabel.mIRefs.get(key);
            for (int i = 0; i < itemlist.size(); i++)
            {
                ((Item) itemlist.get(i)).setLevel(-1);
            }
            if (!mInvalid.containsKey(key))
            {
                mInvalid.put(key, itemlist.get(0));
            }
        }
        port.FunctionSet((byte) cen, NbtConstants.FNC_AUDZONE, ld, (byte) setting, mLicense);
    }

    public void SetColor(int cen, int ld, int rv, int gv, int bv)
    {
        // Sends the three color bytes with a fixed setting of 2. Nothing is marked as waiting, so
        // the items keep their level until a report arrives.
        port.FunctionSet((byte) cen, NbtConstants.FNC_RGB, ld, (byte) 2, new byte[]{(byte) rv, (byte) gv, (byte) bv}, mLicense);
    }

    public int ConvertRGBValToPerc(int val)
    {
        // Finds val among the table entries and returns its position. A value not listed falls
        // back to rounding 100 * val / 255, so 3 gives round(1.18) = 1.
        int[] PrcTo256 = new int[]{0, 2, 5, 7, 10, 12, 15, 17, 20, 22, 25, 28, 30, 33, 35, 38, 40, 43, 45, 48, 51, 53, 56, 58, 61, 63, 66, 68, 71, 73, 76, 79, 81, 84, 86, 89, 91, 94, 96, 99, 102, 104, 107, 109, 112, 114, 117, 119, 122, 124, 127, 130, 132, 135, 137, 140, 142, 145, 147, 150, 153, 155, 158, 160, 163, 165, 168, 170, 173, 175, 178, 181, 183, 186, 188, 191, 193, 196, 198, 201, 204, 206, 209, 211, 214, 216, 219, 221, 224, 226, 229, 232, 234, 237, 239, 242, 244, 247, 249, 252, 255};
        for (int i = 0; i < PrcTo256.length; i++)
        {
            if (val == PrcTo256[i])
            {
                return i;
            }
        }
        return java.lang.Math.round(((100F * val) / 255F));
    }

    private void UpdateGUI(byte cen, int fnc, int nr, int err, short[] data)
    {
        // Applies one report from the central unit. It clears banner 1 and the silence counter,
        // removes the output from both waiting lists, and updates the matching data object and
        // open popup. It then sets the level of every linked item and refreshes the default-open
        // popups of the visible page.
        HideError(1);
        // Reset the wait for failure counter for a periodic update
        mAnswerReceived = 0;
        HashKey key = new HashKey(cen, fnc, nr);
        Integer cenfnc = new Integer(cen * 0x10000 | fnc);
        Page pg = null;
        // pg stays null on the overview page, whose index is past the end of tabel.mPages, so no
        // popup refresh happens then.
        if (mVisiblePage < tabel.mPages.size())
        {
            pg = tabel.mPages.get(mVisiblePage);
        }

        int btnLevel;
        // The first data word is the button level unless a case below replaces it.
        btnLevel = data[0];

        // Remove elements from the mGroupInvalid
        if (mGroupInvalid.containsKey(cenfnc))
        {
            ArrayList<Integer> outputs = (ArrayList) mGroupInvalid.get(cenfnc);
            if (outputs.contains(new Integer(nr)))
            {
                outputs.remove(new Integer(nr));
            }
            if (outputs.size() == 0)
            {
                mGroupInvalid.remove(cenfnc);
            }
        }
        // Check if this item was invalidated, if so remove it
        if (mInvalid.containsKey(key))
        {
            mInvalid.remove(key);
        }


        // Begin special cases, convert values and update data objects
        switch (fnc)
        {
            case NbtConstants.FNC_DIM:
                tabel.mDimmers.put(new Integer(nr), new Integer(data[0]));

                // Refresh the data in the Dimmer popup if it exists
                if (pnlDim != null && pnlDim.mLd == nr)
                {
                    pnlDim.setLevel(data[0]);
                }
                break;

            case NbtConstants.FNC_MTRSTARTSTOP:
                // Motor reports carry the direction in data[0] and the run state in data[1]. The
                // item level is forced to 0, and the motor object drives the FourStateButton. An
                // unknown motor ends the method without touching any item.
                if (tabel.mMotors.containsKey(new Integer(nr)))
                {
                    boolean up = true;
                    if (data[0] == NbtConstants.MTR_DOWN)
                    {
                        up = false;
                    }
                    tabel.mMotors.get(new Integer(nr)).mUp = up;
                    boolean start = true;
                    if (data[1] == 0)
                    {
                        start = false;
                    }
                    tabel.mMotors.get(new Integer(nr)).mOn = start;
                    btnLevel = 0;
                }
                else
                {
                    return;
                }
                break;

            case NbtConstants.FNC_SENSOR:

                // Sensors are keyed by cen * 256 | nr, the same value as (cen << 8) | ld in the
                // constructor.
                if (tabel.mSensors.containsKey(new Integer(cen * 256 | nr)))
                {
                    double sensval = 0;
                    double senstar = 0;
                    switch (tabel.mSensors.get(new Integer(cen * 256 | nr)).mType)
                    {
                        case NbtConstants.TEMP: // Temperature 16 bit
                        case NbtConstants.AIRZ:
                        case NbtConstants.DAIKIN: // Chinese Temperature query 16 bit
                            // Values are 16 bits split into two words, high word first: data[0] =
                            // 1 and data[1] = 44 give 300. ANALOG keeps that number as it is, and
                            // the other types pass it to the port's conversion.
                            sensval = port.ConvertSensValToTemp(data[0] * 256 | data[1]);
                            senstar = port.ConvertSensValToTemp(data[2] * 256 | data[3]);
                            break;
                        case NbtConstants.VOCHT: // Humidity 16 bit
                            sensval = port.ConvertSensValToHum(data[0] * 256 | data[1]);
                            senstar = port.ConvertSensValToHum(data[2] * 256 | data[3]);
                            break;
                        case NbtConstants.ANALOG: // Raw 16 bit value
                            sensval = (data[0] * 256) | data[1];
                            senstar = (data[2] * 256) | data[3];
                            break;

                        default: // Luminosity 16 bit:
                            sensval = port.ConvertSensValToLux(data[0] * 256 | data[1]);
                            senstar = port.ConvertSensValToLux(data[2] * 256 | data[3]);
                            break;
                    }
                    Sensor sens = tabel.mSensors.get(new Integer(cen * 256 | nr));

                    sens.mValue = sensval;
                    sens.mTarget = senstar;
                    // The report needs at least 14 words. Preset, mode, level and protection come
                    // from words 9, 10, 12 and 13, and the level also becomes the button level.
                    sens.mPreset = data[9];
                    sens.mMode = data[10];
                    sens.mLevel = data[12];
                    btnLevel = data[12];
                    if (data[13] == 0)
                    {
                        sens.mProtection = false;
                    }
                    else
                    {
                        sens.mProtection = true;
                    }
                }
                else
                {
                    return;
                }

                // Refresh the data in the sensor popup if it exists
                if (pnlSens != null && pnlSens.mLd == nr)
                {
                    pnlSens.RefreshData();
                }

                break;
            case NbtConstants.FNC_AUDZONE: // Audio and Shift Audio
                if (tabel.mAudio.containsKey(new Integer(nr)))
                {
                    tabel.mAudio.get(new Integer(nr)).mSource = data[0];
                    if (pnlAud != null && pnlAud.mLd == nr)
                    {
                        pnlAud.UpdateAudZone();
                    }
                    // FNC_AUDIOOFF in the first word shows the audio button as off.
                    if (btnLevel == NbtConstants.FNC_AUDIOOFF)
                    {
                        btnLevel = 0;
                    }
                }
                else
                {
                    return;
                }
                break;

            case NbtConstants.FNC_RGB: // ColorChooser
                tabel.mRGBRefs.put(new Integer(nr), data);
                // An RGB button counts as on when any of the three color words is nonzero;
                // otherwise btnLevel stays data[0], which is then 0.
                if (data[0] != 0 || data[1] != 0 || data[2] != 0)
                {
                    btnLevel = NbtConstants.LVL_ON;

                }
                // if the popup is opened refresh it's data
                if (mColorChooser != null)
                {
                    if (mColorChooser.mLd == nr)
                    {
                        mColorChooser.SetFnc(cen, fnc, nr, data);
                    }
                }
                break;
        }// End special cases

        // Update button levels tds->GUI

        if (key != null)
        {
            // Lock the guitable so no changes can occur while loading the data
            synchronized (tabel)
            {
                if (tabel.mIRefs.containsKey(key))
                {
                    ArrayList itemlist = (ArrayList) tabel.mIRefs.get(key);
                    for (int i = 0; i < itemlist.size(); i++)
                    {
                        ((Item) itemlist.get(i)).setLevel(btnLevel);
                    }
                }
            }
        }
        // Update popup level tds -> GUI
        if (pg != null)
        {
            // Default-open popups of the visible page are keyed with an extra index, so each index
            // below the map size is tried. Each popup found gets the new data, and if it was
            // hidden and has the active icon, it is shown when IsValidPopup allows it.
            switch (fnc)
            {
                case NbtConstants.FNC_SENSOR:
                case NbtConstants.FNC_AUDZONE:
                case NbtConstants.FNC_RGB: // ColorChooser
                case NbtConstants.FNC_DIM:
                    for (int i = 0; i < pg.pnlPopUps.size(); i++)
                    {
                        HashKey popkey2 = new HashKey(cen, fnc, nr, i);
                        if (pg.pnlPopUps.containsKey(popkey2))
                        {
                            PopUpPanel pup = pg.pnlPopUps.get(popkey2);
                            pup.SetFnc(cen, fnc, nr, data);
                            pup.RefreshData();
                            // If the popup has the active icon make it visible
                            if (pup.mIcon == mActiveIcon && !(pup.isVisible()))
                            {
                                if (IsValidPopup(pup))
                                {
                                    pup.setVisible(true);
                                }
                                else
                                {
                                    pup.setVisible(false);
                                }
                            }
                        }
                    }
                    break;
            }
        }
    }

    public boolean IsValidPopup(PopUpPanel pup)
    {
        // A popup without keys is always valid. Otherwise it is invalid during a communication
        // error, or while any of its keys is in mInvalid.
        ArrayList<HashKey> keys = pup.getKeys();
        boolean valid = true;
        if (keys != null)
        {
            if (mError == 1)
            {
                return false;
            }

            for (Iterator i = keys.iterator(); i.hasNext();)
            {
                if (mInvalid.containsKey(i.next()))
                {
                    valid = false;
                    break;
                }
            }
        }
        return valid;
    }

    public void Stop()
    {
        // Shuts down in order: mStop lets GUIUpdater finish, waited for up to 10 seconds, and the
        // Counter is interrupted. The port is then stopped, QueReader is interrupted and joined
        // for up to 2 seconds, and the port is closed. Every exception is swallowed.
        Log("GUI Stopping...");
        try
        {
            mStop = true;
            try
            {
                validator.join(10000);
                if (counter != null)
                {
                    counter.interrupt();
                    counter.join(2000);
                }
                port.stop();
                updator.interrupt();
                updator.join(2000);
            }
            catch (InterruptedException ex)
            {
            }
            port.Close();
        }
        catch (Exception ex) { }
    }

    private void ShowError(String mes1, String mes2, int error)
    {
        // Shows a two-line red banner above the bottom edge and stores its code in mError. Code 1
        // outside demo mode also marks every output waiting. The current page is then shown again
        // to close popups and apply the new validity.
        mError = error;
        
        Log(mes1 + "; " + mes2);
        if (error == 1 && !mNoCentral)
        {
            InvalidateAll(true);
        }
        btnPage_clicked(mVisiblePage);


        // The old labels are removed first, so only one banner exists at a time.
        mainpanel.remove(lblMes1);
        mainpanel.remove(lblMes2);


        lblMes1 = new JLabel(mes1);
        lblMes1.setFont(new Font("Arial", Font.BOLD, 30));
        lblMes1.setForeground(Color.RED);
        lblMes1.setSize(400, 40);
        lblMes1.setVisible(true);

        lblMes2 = new JLabel(mes2);
        lblMes2.setFont(new Font("Arial", Font.PLAIN, 16));
        lblMes2.setForeground(Color.RED);
        lblMes2.setSize(400, 24);
        lblMes2.setVisible(true);
            
        // For a height of 768 the first line's top is at 768 - 40 - 24 - 30 = 674 and the second
        // line's at 768 - 24 - 20 = 724, both 70 pixels from the left.
        lblMes1.setLocation((70), tabel.mHoogte - lblMes1.getHeight() - lblMes2.getHeight() - 30);
        mainpanel.add(lblMes1);
        lblMes2.setLocation((70), tabel.mHoogte - lblMes2.getHeight() - 20);
        mainpanel.add(lblMes2);


        mainpanel.setComponentZOrder(lblMes1, 0);
        mainpanel.setComponentZOrder(lblMes2, 0);
        mainpanel.repaint(10);
        
    }

    private void HideError(int error)
    {
        // Does nothing in demo mode. Otherwise it removes the banner when its code equals error or
        // when none is set, so hiding code 1 leaves a code-2 notice in place.
        if (!mNoCentral && !tabel.GetValue())
        {
            if (mError == error || mError == 0)
            {
                mError = 0;
                mainpanel.remove(lblMes1);
                mainpanel.remove(lblMes2);
                lblMes1.setVisible(false);
                lblMes2.setVisible(false);
                mainpanel.repaint();
            }
            if (mTestMode)
            {
                ShowError("DEMO MODE", "Central unit on COM" + tabel.mPortNr, 2);
            }
        }
    }

    public static void Log(String text)
    {
        // Writes the text to standard output, prefixed with the current local date and time. It is
        // static and called from every thread.
        Calendar calendar = GregorianCalendar.getInstance();
        System.out.println(calendar.getTime().toString() + ":  " + text);
    }
}

/*
 * Presents the headset controller settings screen and keeps nearly all controller state in static
 * fields that other classes read directly. onCreate loads saved settings, starts a TextToSpeech
 * engine on a worker thread, binds BradeVoService, looks up each preference by its XML key and
 * attaches listeners that copy a new value into a static and save it at once. Press-count lists
 * write into actionIds, whose index is a press count and whose value is an action id, and
 * movePressCount swaps a displaced action onto the freed count. Player checkboxes and the receiver
 * list are built from resolvedPlayers. onResume binds the service again, and onStop unbinds it and
 * empties the cache directory.
 */
package com.bradevo.headphonecontroller;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.StrictMode;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.apptracker.android.track.AppTracker;
import com.apptracker.android.util.AppLog;
import com.bradevo.headphonecontroller.equalizer.ui.VisualizerView;
import com.bradevo.utils.AdUtils;
import com.bradevo.utils.NetworkChecker;
import com.bradevo.utils.NotificationHelper;
import com.bradevo.utils.ShareHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Builds on the framework PreferenceActivity, whose addPreferencesFromResource and findPreference
 * calls create and look up the screen. The static fields below belong to the class rather than to
 * one activity, so their values outlive activity recreation for as long as the process lives.
 */
public class HeadSetController extends PreferenceActivity
{
/**
 * Each of these lists holds, as a string, the press count that triggers one action. They are null
 * until onCreate looks them up. movePressCount and the change listeners read and write them.
 */
public static ListPreference localeListPref;
public static ListPreference pausePlayPref;
public static ListPreference previousPref;
public static ListPreference nextPref;
public static ListPreference tellHourPref;
public static ListPreference switchPlayerPref;
public static ListPreference setVolumePref;
public static ListPreference toggleDataPref;
public static ListPreference toggleWifiPref;
public static ListPreference pressCountPref;
public static ListPreference pressCountValuesPref;
public static ListPreference switchVolumePref;
public static ListPreference callLastContactPref;
static protected AudioManager audioManager;
public static PreferenceCategory selectedPlayerCategory;
public static ListPreference receiverListPref;
protected static ComponentName mediaButtonComponent;
protected static String mediaButtonKey;

/**
 * Set in onCreate to the activity itself, not to the application context. The bind, unbind, sound
 * and preference code all use it, and it is null before the first onCreate.
 */
protected static Context appContext;
/**
 * Filled by onServiceConnected from the local binder and reset to null by onServiceDisconnected.
 * Code that reads it must allow for null outside that window.
 */
public static BradeVoService bradeVoService;
public static Intent serviceIntent;
/**
 * Created by startAndBindService and reused by bindBradeVoService and the connection callback, so
 * startAndBindService has to run first.
 */
protected static Intent boundServiceIntent;
protected static ActivityManager activityManager;
protected static NetworkChecker notifier;
protected static int savedRingerMode;
/**
 * Points at the most recently created activity. selectReceiverOnUiThread depends on it being set.
 */
public static HeadSetController instance;
/**
 * Players that offer a media button receiver. Their order defines the positions used by
 * entryLabels, entryValues and preferredPlayerIndex.
 */
protected static List<ResolveInfo> resolvedPlayers;
/**
 * Stored as package and class joined by a comma, for example "pkg.player,pkg.player.Receiver". The
 * code splits on the comma and reads part 1, so a value without a comma throws
 * ArrayIndexOutOfBoundsException.
 */
protected static String preferredPlayerKey;
/**
 * The package and class halves of preferredPlayerKey, updated each time the key is rebuilt.
 */
protected static String [] preferredPlayerParts;
/**
 * Comma-separated keys of the unchecked player checkboxes, the same text that is saved under
 * "hidden_apps".
 */
protected static String hiddenAppsList;
/**
 * buildPlayerPreferences checks each player's class name against the printed form of this list.
 */
protected static List<String> hiddenAppNames;
/**
 * A single engine shared by the whole process and created in onCreate. speakText uses it only once
 * ttsReady is true.
 */
protected static TextToSpeech tts;

/**
 * These flags are statics, so they outlive a single activity instance. Of this group,
 * resumeActive, keepServiceRunningEnabled and playBeepEnabled are set on this screen.
 */
protected static boolean pausePressed = false;
protected static boolean doubleClickPressed = false;
protected static boolean activityVisible = true;
protected static boolean boundToService = false;
public static boolean activityRunning = false;
protected static int volumeStepUp = 30;
protected static int volumeStepDown = 30;
protected static String preferredPlayerLabel = "";
protected static boolean mediaPlaying = false;
protected static boolean wasPlaying = false;
protected static boolean headsetConnected = false;
protected static boolean resumeActive = false;
protected static boolean autoResume = true;
protected static boolean serviceRunning = false;
protected static boolean keepServiceRunningEnabled = false;
protected static boolean playBeepEnabled = true;
protected static boolean volumeEnabled = true;

// Action ids stored in actionIds, by press count
protected static int actionPlayPause = 1;
protected static int actionNext = 2;
protected static int actionPrevious = 3;
protected static int actionTellHour = 4;
protected static int actionNextPlayer = 5;
protected static int actionSwitchVolume = 6;
protected static int actionCallLastContact = 7;
protected static int actionToggleData = 8;
protected static boolean handleClicks = true;
protected static boolean longPressActive = false;
protected static boolean tripleClickActive = false;
protected static boolean quadClickActive = false;
public static AdPreference adPref = null;
public static FbAdPreference fbAdPreference = null;
public static boolean firstRun = true;
protected static boolean resumable = false;
/**
 * Indexed by press count and holding the action id to run. The identity default maps n presses to
 * action n, so two presses run actionNext (2). Indices come from the press-count list values, so
 * those values must stay within 0 to 9 or the array index overflows.
 */
public static int[] actionIds = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
public static int[] actionIds3 = {};
/**
 * Holds one name per action id position, with null at index 0, which no action uses. Its nine
 * slots cover ids 0 to 8.
 */
public static String[] actionNames = {null, "playpause", "next", "previous", "tellHour",
"nextplayer", "previousPlayerOrIncreaseVolume", "", ""};
public static int[] otherIds = {};
public static String[] otherNames = {null, "playpause", "next", "previous", "tellHour",
"nextplayer", "previousPlayerOrIncreaseVolume", "", ""};

/**
 * Settings and counters for the first ad network. The numbered groups that follow share one block
 * of fields: banner and interstitial switches, display texts and links, mode and position, and an
 * interval in seconds (120, two minutes). The block also holds retry and impression limits, a load
 * timeout and retry delay in milliseconds (120000 and 30000, two minutes and thirty seconds), and
 * load, impression, click and status fields.
 */
public static String network1AppId = "";
public static String network1AppSignature = "";
public static long network1LastRequestTime = 0L;
public static boolean network1Active = true;
public static String network1PublisherId = "";
public static boolean network1Initialized = false;
public static String network1AdSize = "32";
public static String network1Keywords = "";
public static String network1ServerData = AdUtils.load("");
public static boolean network1BannerEnabled = true;
public static boolean network1InterstitialEnabled = true;
public static String network1Title;
public static String network1Message;
public static String network1ButtonText;
public static String network1IconUrl;
public static String network1LinkUrl;
public static String network1PackageName;
public static int network1Mode = 1;
public static int network1Position = 0;
public static String network1Placement = "";
public static int network1IntervalSeconds = 120;
public static int network1MaxRetries = 3;
public static int network1MaxImpressions = 5;
public static int network1MinLaunches = 4;
public static int network1Step = 1;
public static int network1LoadTimeoutMs = 120000;
public static int network1RetryDelayMs = 30000;
public static String network1Name;
public static String network1Config = AdUtils.load("");
public static String network1UnitId = null;
public static boolean network1Loaded = false;
public static String network1AppKey = null;
public static String network1Token = null;
public static String network1ClickUrl = null;
public static String network1ImageUrl = null;
public static int network1Impressions = 0;
public static int network1Clicks = 0;
public static long network1LastShownTime = 0L;
public static String network1Status;

/**
 * The second network's group. Besides the shared block, it keeps last request, load and click
 * times, request and failure counts, and separate banner and interstitial ids and configs.
 */
public static long network2LastRequestTime = 0L;
public static long network2LastLoadTime = 0L;
public static long network2LastClickTime = 0L;
public static String network2AccountData = AdUtils.load("");
public static String network2AppId = "YOUR_APP_ID";
public static int network2RequestCount = 0;
public static int network2FailCount = 0;
public static boolean network2Initialized = false;
public static String network2BannerId = "YOUR_PLACEMENT_ID@Famous Message Reader (ROOT)";
public static String network2InterstitialId = "YOUR_PLACEMENT_ID@Famous Message Reader (ROOT)";
public static String network2BannerConfig = AdUtils.load("");
public static String network2InterstitialConfig = AdUtils.load("");
public static String network2Waterfall = "waterfall;YOUR_APP_KEY@Famous Message Reader (ROOT);com.bradevo.headphonecontroller;2.1";
public static String network2ServerData = AdUtils.load("");
public static String network2Keywords = "";
public static boolean network2TestMode = false;
public static boolean network2Ready = false;
public static String network2BannerUnit = "";
public static String network2InterstitialUnit = "";
public static String network2AppUuid = "YOUR_APP_KEY";
public static String network2FallbackUuid = "YOUR_APP_KEY";
public static String network2BannerSize = "32";
public static String network2InterstitialSize = "32";
public static boolean network2BannerShown = false;
public static boolean network2InterstitialShown = false;
public static boolean network2BannerEnabled = true;
public static boolean network2InterstitialEnabled = true;
public static String network2Title;
public static String network2Message;
public static String network2ButtonText;
public static String network2IconUrl;
public static String network2LinkUrl;
public static String network2PackageName;
public static int network2Mode = 1;
public static int network2Position = 0;
public static String network2Placement = "";
public static int network2IntervalSeconds = 120;
public static int network2MaxRetries = 3;
public static int network2MaxImpressions = 5;
public static int network2MinLaunches = 4;
public static int network2Step = 1;
public static int network2LoadTimeoutMs = 120000;
public static int network2RetryDelayMs = 30000;
public static String network2Name;
public static String network2Config = AdUtils.load("");
public static String network2UnitId = null;
public static boolean network2Loaded = false;
public static String network2AppKey = null;
public static String network2Token = null;
public static String network2ClickUrl = null;
public static String network2ImageUrl = null;
public static int network2Impressions = 0;
public static int network2Clicks = 0;
public static long network2LastShownTime = 0L;
public static String network2Status;

/**
 * The third group holds only the shared block.
 */
public static boolean network3BannerEnabled = true;
public static boolean network3InterstitialEnabled = true;
public static String network3Title;
public static String network3Message;
public static String network3ButtonText;
public static String network3IconUrl;
public static String network3LinkUrl;
public static String network3PackageName;
public static int network3Mode = 1;
public static int network3Position = 0;
public static String network3Placement = "";
public static int network3IntervalSeconds = 120;
public static int network3MaxRetries = 3;
public static int network3MaxImpressions = 5;
public static int network3MinLaunches = 4;
public static int network3Step = 1;
public static int network3LoadTimeoutMs = 120000;
public static int network3RetryDelayMs = 30000;
public static String network3Name;
public static String network3Config = AdUtils.load("");
public static String network3UnitId = null;
public static boolean network3Loaded = false;
public static String network3AppKey = null;
public static String network3Token = null;
public static String network3ClickUrl = null;
public static String network3ImageUrl = null;
public static int network3Impressions = 0;
public static int network3Clicks = 0;
public static long network3LastShownTime = 0L;
public static String network3Status;

/**
 * Besides the shared block, the fourth group adds an app id, test-mode and ready flags, keywords,
 * banner and interstitial sizes, and shown flags.
 */
public static String network4AppId = "";
public static boolean network4TestMode = false;
public static boolean network4Ready = false;
public static String network4Keywords = "";
public static String network4BannerSize = "32";
public static String network4InterstitialSize = "32";
public static boolean network4Initialized = false;
public static boolean network4BannerShown = false;
public static boolean network4InterstitialShown = false;
public static boolean network4BannerEnabled = true;
public static boolean network4InterstitialEnabled = true;
public static String network4Title;
public static String network4Message;
public static String network4ButtonText;
public static String network4IconUrl;
public static String network4LinkUrl;
public static String network4PackageName;
public static int network4Mode = 1;
public static int network4Position = 0;
public static String network4Placement = "";
public static int network4IntervalSeconds = 120;
public static int network4MaxRetries = 3;
public static int network4MaxImpressions = 5;
public static int network4MinLaunches = 4;
public static int network4Step = 1;
public static int network4LoadTimeoutMs = 120000;
public static int network4RetryDelayMs = 30000;
public static String network4Name;
public static String network4Config = AdUtils.load("");
public static String network4UnitId = null;
public static boolean network4Loaded = false;
public static String network4AppKey = null;
public static String network4Token = null;
public static String network4ClickUrl = null;
public static String network4ImageUrl = null;
public static int network4Impressions = 0;
public static int network4Clicks = 0;
public static long network4LastShownTime = 0L;
public static String network4Status;

/**
 * The fifth group holds only the shared block.
 */
public static boolean network5BannerEnabled = true;
public static boolean network5InterstitialEnabled = true;
public static String network5Title;
public static String network5Message;
public static String network5ButtonText;
public static String network5IconUrl;
public static String network5LinkUrl;
public static String network5PackageName;
public static int network5Mode = 1;
public static int network5Position = 0;
public static String network5Placement = "";
public static int network5IntervalSeconds = 120;
public static int network5MaxRetries = 3;
public static int network5MaxImpressions = 5;
public static int network5MinLaunches = 4;
public static int network5Step = 1;
public static int network5LoadTimeoutMs = 120000;
public static int network5RetryDelayMs = 30000;
public static String network5Name;
public static String network5Config = AdUtils.load("");
public static String network5UnitId = null;
public static boolean network5Loaded = false;
public static String network5AppKey = null;
public static String network5Token = null;
public static String network5ClickUrl = null;
public static String network5ImageUrl = null;
public static int network5Impressions = 0;
public static int network5Clicks = 0;
public static long network5LastShownTime = 0L;
public static String network5Status;

/**
 * The sixth group adds test-mode and ready flags, unit ids, sizes, configs and shown flags for
 * banners and interstitials.
 */
public static boolean network6TestMode = false;
public static boolean network6Ready = false;
public static String network6AppId = "";
public static String network6BannerUnit = "";
public static String network6InterstitialUnit = "";
public static String network6BannerSize = "32";
public static String network6InterstitialSize = "32";
public static String network6BannerConfig = AdUtils.load("");
public static String network6InterstitialConfig = AdUtils.load("");
public static boolean network6BannerShown = false;
public static boolean network6InterstitialShown = false;
public static boolean network6BannerEnabled = true;
public static boolean network6InterstitialEnabled = true;
public static String network6Title;
public static String network6Message;
public static String network6ButtonText;
public static String network6IconUrl;
public static String network6LinkUrl;
public static String network6PackageName;
public static int network6Mode = 1;
public static int network6Position = 0;
public static String network6Placement = "";
public static int network6IntervalSeconds = 120;
public static int network6MaxRetries = 3;
public static int network6MaxImpressions = 5;
public static int network6MinLaunches = 4;
public static int network6Step = 1;
public static int network6LoadTimeoutMs = 120000;
public static int network6RetryDelayMs = 30000;
public static String network6Name;
public static String network6Config = AdUtils.load("");
public static String network6UnitId = null;
public static boolean network6Loaded = false;
public static String network6AppKey = null;
public static String network6Token = null;
public static String network6ClickUrl = null;
public static String network6ImageUrl = null;
public static int network6Impressions = 0;
public static int network6Clicks = 0;
public static long network6LastShownTime = 0L;
public static String network6Status;

public static boolean network7BannerEnabled = true;
public static boolean network7InterstitialEnabled = true;
public static String network7Title;
public static String network7Message;
public static String network7ButtonText;
public static String network7IconUrl;
public static String network7LinkUrl;
public static String network7PackageName;
public static int network7Mode = 1;
public static int network7Position = 0;
public static String network7Placement = "";
public static int network7IntervalSeconds = 120;
public static int network7MaxRetries = 3;
public static int network7MaxImpressions = 5;
public static int network7MinLaunches = 4;
public static int network7Step = 1;
public static int network7LoadTimeoutMs = 120000;
public static int network7RetryDelayMs = 30000;
public static String network7Name;
public static String network7Config = AdUtils.load("");
public static String network7UnitId = null;
public static boolean network7Loaded = false;
public static String network7AppKey = null;
public static String network7Token = null;
public static String network7ClickUrl = null;
public static String network7ImageUrl = null;
public static int network7Impressions = 0;
public static int network7Clicks = 0;
public static long network7LastShownTime = 0L;
public static String network7Status;

/**
 * The eighth group adds a video-shown flag and a muted flag to the usual banner and interstitial
 * fields.
 */
public static boolean network8TestMode = false;
public static boolean network8Ready = false;
public static boolean network8Initialized = false;
public static boolean network8BannerShown = false;
public static boolean network8InterstitialShown = false;
public static boolean network8VideoShown = false;
public static String network8BannerUnit = "";
public static String network8InterstitialUnit = "";
public static String network8ServerData = AdUtils.load("");
public static String network8BannerConfig = AdUtils.load("");
public static String network8InterstitialConfig = AdUtils.load("");
public static String network8BannerId = "YOUR_DEVELOPER_ID@YOUR_APP_ID";
public static String network8InterstitialId = "YOUR_DEVELOPER_ID@YOUR_APP_ID";
public static String network8AdSize = "32";
public static boolean network8Muted = false;
public static boolean network8BannerEnabled = true;
public static boolean network8InterstitialEnabled = true;
public static String network8Title;
public static String network8Message;
public static String network8ButtonText;
public static String network8IconUrl;
public static String network8LinkUrl;
public static String network8PackageName;
public static int network8Mode = 1;
public static int network8Position = 0;
public static String network8Placement = "";
public static int network8IntervalSeconds = 120;
public static int network8MaxRetries = 3;
public static int network8MaxImpressions = 5;
public static int network8MinLaunches = 4;
public static int network8Step = 1;
public static int network8LoadTimeoutMs = 120000;
public static int network8RetryDelayMs = 30000;
public static String network8Name;
public static String network8Config = AdUtils.load("");
public static String network8UnitId = null;
public static boolean network8Loaded = false;
public static String network8AppKey = null;
public static String network8Token = null;
public static String network8ClickUrl = null;
public static String network8ImageUrl = null;
public static int network8Impressions = 0;
public static int network8Clicks = 0;
public static long network8LastShownTime = 0L;
public static String network8Status;

public static String network9ServerData = AdUtils.load("");
public static String network9BannerId = "YOUR_DEVELOPER_ID@YOUR_APP_ID";
public static String network9InterstitialId = "YOUR_DEVELOPER_ID@YOUR_APP_ID";
public static String network9AdSize = "32";
public static boolean network9Initialized = false;
public static boolean network9BannerEnabled = true;
public static boolean network9InterstitialEnabled = true;
public static String network9Title;
public static String network9Message;
public static String network9ButtonText;
public static String network9IconUrl;
public static String network9LinkUrl;
public static String network9PackageName;
public static int network9Mode = 1;
public static int network9Position = 0;
public static String network9Placement = "";
public static int network9IntervalSeconds = 120;
public static int network9MaxRetries = 3;
public static int network9MaxImpressions = 5;
public static int network9MinLaunches = 4;
public static int network9Step = 1;
public static int network9LoadTimeoutMs = 120000;
public static int network9RetryDelayMs = 30000;
public static String network9Name;
public static String network9Config = AdUtils.load("");
public static String network9UnitId = null;
public static boolean network9Loaded = false;
public static String network9AppKey = null;
public static String network9Token = null;
public static String network9ClickUrl = null;
public static String network9ImageUrl = null;
public static int network9Impressions = 0;
public static int network9Clicks = 0;
public static long network9LastShownTime = 0L;
public static String network9Status;

public static String network10AppId = "";
public static String network10BannerUnit = "";
public static String network10InterstitialUnit = "";
public static String network10AdSize = "32";
public static String network10ServerData = AdUtils.load("");
public static boolean network10Active = true;
public static boolean network10Initialized = false;
public static boolean network10BannerEnabled = true;
public static boolean network10InterstitialEnabled = true;
public static String network10Title;
public static String network10Message;
public static String network10ButtonText;
public static String network10IconUrl;
public static String network10LinkUrl;
public static String network10PackageName;
public static int network10Mode = 1;
public static int network10Position = 0;
public static String network10Placement = "";
public static int network10IntervalSeconds = 120;
public static int network10MaxRetries = 3;
public static int network10MaxImpressions = 5;
public static int network10MinLaunches = 4;
public static int network10Step = 1;
public static int network10LoadTimeoutMs = 120000;
public static int network10RetryDelayMs = 30000;
public static String network10Name;
public static String network10Config = AdUtils.load("");
public static String network10UnitId = null;
public static boolean network10Loaded = false;
public static String network10AppKey = null;
public static String network10Token = null;
public static String network10ClickUrl = null;
public static String network10ImageUrl = null;
public static int network10Impressions = 0;
public static int network10Clicks = 0;
public static long network10LastShownTime = 0L;
public static String network10Status;

/**
 * The eleventh group keeps a size field per format, covering banner, interstitial, native, video,
 * rewarded and popup.
 */
public static String network11Keywords = "";
public static String network11AppId = "YOUR_SITE_ID";
public static String network11BannerSize = "32";
public static String network11InterstitialSize = "32";
public static String network11NativeSize = "32";
public static String network11VideoSize = "32";
public static String network11RewardedSize = "32";
public static String network11PopupSize = "32";
public static String network11ServerData = AdUtils.load("");
public static boolean network11Active = true;
public static boolean network11BannerEnabled = true;
public static boolean network11InterstitialEnabled = true;
public static String network11Title;
public static String network11Message;
public static String network11ButtonText;
public static String network11IconUrl;
public static String network11LinkUrl;
public static String network11PackageName;
public static int network11Mode = 1;
public static int network11Position = 0;
public static String network11Placement = "";
public static int network11IntervalSeconds = 120;
public static int network11MaxRetries = 3;
public static int network11MaxImpressions = 5;
public static int network11MinLaunches = 4;
public static int network11Step = 1;
public static int network11LoadTimeoutMs = 120000;
public static int network11RetryDelayMs = 30000;
public static String network11Name;
public static String network11Config = AdUtils.load("");
public static String network11UnitId = null;
public static boolean network11Loaded = false;
public static String network11AppKey = null;
public static String network11Token = null;
public static String network11ClickUrl = null;
public static String network11ImageUrl = null;
public static int network11Impressions = 0;
public static int network11Clicks = 0;
public static long network11LastShownTime = 0L;
public static String network11Status;

/**
 * The twelfth group adds a request counter, a last error, a priority and a fallback app id.
 */
public static boolean network12Initialized = false;
public static String network12BannerUnit = "";
public static String network12InterstitialUnit = "";
public static String network12Keywords = "";
public static String network12PublisherId = "";
public static String network12AppId = "YOUR_APP_ID";
public static String network12SecondaryAppId = "YOUR_SITE_ID";
public static int network12RequestCount = 0;
public static String network12LastError = null;
public static int network12Priority = 1;
public static String network12FallbackAppId = "YOUR_APP_ID";
public static String network12ServerData = AdUtils.load("");
public static boolean network12Active = true;
public static boolean network12BannerEnabled = true;
public static boolean network12InterstitialEnabled = true;
public static String network12Title;
public static String network12Message;
public static String network12ButtonText;
public static String network12IconUrl;
public static String network12LinkUrl;
public static String network12PackageName;
public static int network12Mode = 1;
public static int network12Position = 0;
public static String network12Placement = "";
public static int network12IntervalSeconds = 120;
public static int network12MaxRetries = 3;
public static int network12MaxImpressions = 5;
public static int network12MinLaunches = 4;
public static int network12Step = 1;
public static int network12LoadTimeoutMs = 120000;
public static int network12RetryDelayMs = 30000;
public static String network12Name;
public static String network12Config = AdUtils.load("");
public static String network12UnitId = null;
public static boolean network12Loaded = false;
public static String network12AppKey = null;
public static String network12Token = null;
public static String network12ClickUrl = null;
public static String network12ImageUrl = null;
public static int network12Impressions = 0;
public static int network12Clicks = 0;
public static long network12LastShownTime = 0L;
public static String network12Status;

public static boolean network13BannerEnabled = true;
public static boolean network13InterstitialEnabled = true;
public static String network13Title;
public static String network13Message;
public static String network13ButtonText;
public static String network13IconUrl;
public static String network13LinkUrl;
public static String network13PackageName;
public static int network13Mode = 1;
public static int network13Position = 0;
public static String network13Placement = "";
public static int network13IntervalSeconds = 120;
public static int network13MaxRetries = 3;
public static int network13MaxImpressions = 5;
public static int network13MinLaunches = 4;
public static int network13Step = 1;
public static int network13LoadTimeoutMs = 120000;
public static int network13RetryDelayMs = 30000;
public static String network13Name;
public static String network13Config = AdUtils.load("");
public static String network13UnitId = null;
public static boolean network13Loaded = false;
public static String network13AppKey = null;
public static String network13Token = null;
public static String network13ClickUrl = null;
public static String network13ImageUrl = null;
public static int network13Impressions = 0;
public static int network13Clicks = 0;
public static long network13LastShownTime = 0L;
public static String network13Status;

public static String network14ServerData = AdUtils.load("");
public static String network14SdkVersion = "1.5";
public static String network14AppId = "YOUR_SITE_ID";
public static boolean network14Initialized = false;
public static boolean network14BannerEnabled = true;
public static boolean network14InterstitialEnabled = true;
public static String network14Title;
public static String network14Message;
public static String network14ButtonText;
public static String network14IconUrl;
public static String network14LinkUrl;
public static String network14PackageName;
public static int network14Mode = 1;
public static int network14Position = 0;
public static String network14Placement = "";
public static int network14IntervalSeconds = 120;
public static int network14MaxRetries = 3;
public static int network14MaxImpressions = 5;
public static int network14MinLaunches = 4;
public static int network14Step = 1;
public static int network14LoadTimeoutMs = 120000;
public static int network14RetryDelayMs = 30000;
public static String network14Name;
public static String network14Config = AdUtils.load("");
public static String network14UnitId = null;
public static boolean network14Loaded = false;
public static String network14AppKey = null;
public static String network14Token = null;
public static String network14ClickUrl = null;
public static String network14ImageUrl = null;
public static int network14Impressions = 0;
public static int network14Clicks = 0;
public static long network14LastShownTime = 0L;
public static String network14Status;

public static String network15ServerData = AdUtils.load("");
public static String network15BannerConfig = AdUtils.load("");
public static String network15InterstitialConfig = AdUtils.load("");
public static String network15Keywords = "";
public static boolean network15Active = true;
public static boolean network15AutoLoad = true;
/**
 * Gates uiHandler. While this is false, which is its starting value, any message sent to that
 * handler does nothing.
 */
public static boolean adsEnabled = false;
public static boolean network15ShowOnStart = true;
public static boolean network15BannerEnabled = true;
public static boolean network15InterstitialEnabled = true;
public static String network15Title;
public static String network15Message;
public static String network15ButtonText;
public static String network15IconUrl;
public static String network15LinkUrl;
public static String network15PackageName;
public static int network15Mode = 1;
public static int network15Position = 0;
public static String network15Placement = "";
public static int network15IntervalSeconds = 120;
public static int network15MaxRetries = 3;
public static int network15MaxImpressions = 5;
public static int network15MinLaunches = 4;
public static int network15Step = 1;
public static int network15LoadTimeoutMs = 120000;
public static int network15RetryDelayMs = 30000;
public static String network15Name;
public static String network15Config = AdUtils.load("");
public static String network15UnitId = null;
public static boolean network15Loaded = false;
public static String network15AppKey = null;
public static String network15Token = null;
public static String network15ClickUrl = null;
public static String network15ImageUrl = null;
public static int network15Impressions = 0;
public static int network15Clicks = 0;
public static long network15LastShownTime = 0L;
public static String network15Status;

public static String network16Keywords = "";
public static boolean network16Active = true;
public static boolean network16AutoLoad = true;
public static boolean network16BannerEnabled = true;
public static boolean network16InterstitialEnabled = true;
public static String network16Title;
public static String network16Message;
public static String network16ButtonText;
public static String network16IconUrl;
public static String network16LinkUrl;
public static String network16PackageName;
public static int network16Mode = 1;
public static int network16Position = 0;
public static String network16Placement = "";
public static int network16IntervalSeconds = 120;
public static int network16MaxRetries = 3;
public static int network16MaxImpressions = 5;
public static int network16MinLaunches = 4;
public static int network16Step = 1;
public static int network16LoadTimeoutMs = 120000;
public static int network16RetryDelayMs = 30000;
public static String network16Name;
public static String network16Config = AdUtils.load("");
public static String network16UnitId = null;
public static boolean network16Loaded = false;
public static String network16AppKey = null;
public static String network16Token = null;
public static String network16ClickUrl = null;
public static String network16ImageUrl = null;
public static int network16Impressions = 0;
public static int network16Clicks = 0;
public static long network16LastShownTime = 0L;
public static String network16Status;

/**
 * Fields from here on hold server replies, update and version data, device details, promotion
 * texts and button handling options.
 */
public static String serverResponse = "";
public static String reportData = AdUtils.load("");
public static String reportKey = AdUtils.load("");
public static String lastReport = "";
protected static final String defaultServerData = AdUtils.load("");
public static int refreshIntervalSeconds = 30;
public static boolean refreshEnabled = true;
public static int maxBufferSize = 65535;
public static boolean updateAvailable = false;
public static boolean updateForced = false;
public static String updateData = AdUtils.load("");
public static PendingIntent alarmIntent = null;
/**
 * 300000 ms is five minutes.
 */
public static int alarmIntervalMs = 300000;
public static String updateUrl = null;
public static String updateMessage = null;
public static String updateTitle = null;
public static String updatePackage = null;
public static String updateVersion = null;
public static String storeUrl = "";
public static String storeLabel = "";
/**
 * Holds the same digits as versionCode, but as a string.
 */
public static String currentVersionCode = "6109000";
public static String latestVersionName = "";
public static String latestVersionCode = "";
public static String latestChangelog = null;
public static String latestDownloadUrl = null;
public static String deviceModel = "";
public static String deviceBrand = "";
public static String deviceLanguage = "";
public static String deviceCountry = "";
public static boolean sendDeviceInfo = true;
public static String installSource = "";
public static int versionCode = 6109000;
public static int maxVersionCode = 999999999;
public static final Boolean debugMode = false;
public static int launchCount = 0;
public static int sessionCount = 0;
public static long firstLaunchTime = 0L;
public static String promoTitle;
public static String promoMessage;
public static String promoButton;
public static String promoIconUrl;
public static String promoLinkUrl;
public static String promoPackageName;
public static String promoImageUrl;
public static String promoId;
public static String promoType;
public static int promoMode = 1;
public static int promoIndex = 0;
public static String promoLabel = "";
public static String promoUnitId = null;
public static String promoClickUrl = null;
public static LinearLayout optionsButtonLayout = null;
protected static String serverHost;
protected static String serverPath;
protected static String serverQuery;
public static String serverUrl;
protected static String serverToken = null;
public static int maxVolumePercent = 100;
public static int minPressCount = 3;
public static int maxPressCount = 5;
public static int actionCount = 9;
public static int visibleActionCount = 6;
public static boolean vibrateOnPress = false;
public static int volumeUpStep = 10;
public static int volumeDownStep = 10;
public static boolean handleVolumeUp = true;
public static boolean handleVolumeDown = true;
public static boolean handleMediaButton = true;
public static boolean handleHeadsetHook = true;
/**
 * 90000 ms is 90 seconds and 50000 ms is 50 seconds.
 */
public static int headsetCheckIntervalMs = 90000;
public static int headsetCheckDelayMs = 50000;
/**
 * Splitting on ';' yields three entries, one for each prefix in the literal.
 */
public static String[] adUrls = "http://www.googleadservices.com;http://googleads.g.doubleclick.net;ca-app-pub".split(";");
public static String[] blockedPackages = "".split(";");
public static String[] allowedPackages = "".split(";");
public static String apiLevel = "28";
public static String storeVersion = "80290013.com.android.vending";
public static boolean checkStoreVersion = true;
public static int minPlayServicesVersion = 5084000;
public static int fallbackPlayServicesVersion = 5077000;
public static String simOperator = "";
public static TelephonyManager telephonyManager = null;
public static String networkOperator = "";
public static String networkCountry = "";
public static int ringerMode = 0;
public static int ringerModeNormal = 1;
public static int mediaState = 0;
public static int mediaStatePlaying = 1;
protected static boolean dateChecked = true;
protected static Date lastDate = null;
public static boolean showNotification = true;
public static MediaButtonReceiverLollipop mediaButtonReceiver = null;
protected static int lastKeyCode = 0;
protected static int lastKeyAction = 0;
protected static int clickCount = 0;
protected static int holdCount = 0;
protected static boolean volumeNextPrevEnabled = true;
protected static boolean playing = false;
protected static boolean paused = false;
protected static boolean headsetPlugged = false;
protected static int preferredPlayerIndex = 0;
/**
 * Boxed so that toString can build both the click speed title and the lookup in delayListPref. It
 * starts at 200 ms, and the delay list listener replaces it with the decoded list value.
 */
protected static Integer clickSpeedMs = 200;
protected static boolean receiverEnabled = false;
protected static boolean screenOff = true;
protected static boolean alwaysResume = false;
protected static long lastClickTime = 0L;
protected static long lastReleaseTime = 0L;
protected static boolean speakContactVibrate = true;
protected static boolean ttsReady = false;
protected static boolean switchModeEnabled = true;
protected static boolean restartServiceOnChange = true;
protected static boolean equalizerEnabled = true;
public static int clickDelayA = 500;
public static int clickDelayB = 500;
public static int clickDelayC = 900;
public static short previousVolume = 0;
public static int currentVolume = 0;
protected static boolean speechEnabled = false;
protected static boolean defaultPlayerFound = false;
protected static boolean speakEnabled = false;
protected static boolean equalizerUiEnabled = true;
protected static boolean resetVolumeMode = false;
protected static boolean callLastContact = false;
protected static boolean vibrating = false;
protected static boolean showToasts = true;
protected static boolean resumeOnConnect = true;
protected static boolean pauseOnDisconnect = true;
protected static boolean callInProgress = false;
protected static boolean bootReceiverEnabled = true;
protected static boolean announcePlayer = true;
protected static boolean readMessageEnabled = true;
protected static int longPressDelay = 1000;
protected static int serviceTimeoutMs = 30000;
protected static boolean serviceStarted = false;
// Press window and hold ramp state shared by the media button receivers
protected static int clickIndex = 0;
protected static long holdTime = 0L;
protected static long directedStepTime = 0L;
protected static boolean keyHeld = false;
protected static boolean holdLoopRunning = false;
protected static boolean rampPending = false;
protected static boolean volumeLoopActive = false;
protected static boolean pressWindow = false;
protected static boolean volumeStepped = false;
protected static boolean volumeWarningMode = false;
protected static boolean searching = true;
protected static boolean suppressPrefsSave = false;
protected static boolean fromUnplug = false;
protected static boolean skipPlayerSync = false;
protected static boolean retryLaunch = true;
protected static boolean sessionReset = false;
protected static boolean actionSelected = false;
protected static int volumeChangeCount = 0;
protected static int volumeChangeSeen = 0;
protected static boolean longVolumeSteps = false;
protected static boolean loudnessBusy = false;
protected static boolean metaBusy = false;
protected static boolean phoneRinging = false;
protected static boolean resumeAfterCall = false;
protected static boolean wasPlayingBeforeUnplug = false;
protected static boolean screenOn = true;
protected static boolean lowVolumeOnScreenOff = false;
protected static int volumeStep = 2;
protected static int defaultVolumeStep = 2;
protected static boolean speechAllowed = true;
protected static long speakDelay = 0L;
protected static boolean simulatedClick = false;
// Options set from the settings screen
protected static boolean vibrateEnabled = false;
protected static boolean notifyOnClickEnabled = false;
protected static boolean ringerControlEnabled = true;
protected static boolean proximityEnabled = false;
protected static boolean muteWhileCallEnabled = false;
protected static boolean muteRestoreEnabled = false;
protected static boolean ringerMuteEnabled = false;
protected static boolean ringerMuteOnPauseEnabled = false;
protected static boolean playerSettingsLoaded = false;
protected static boolean rateScheduled = false;
protected static int loopTime = 30;
public static int bassBoost = 0;
public static int loudnessEnhancer = 0;
public static short virtualizer = 0;
public static String adUnitId = "";
// Shared by the ad trackers
public static String userAgentString = null;
public static boolean compatMode = false;
/**
 * Read once when the class loads, so a later change of the device time zone leaves it unchanged
 * while the process lives.
 */
public static String timeZoneId = java.util.TimeZone.getDefault().getID();
public static String adCache = null;
public static long adCacheTime = 0L;
public static String liteAdCache = null;
public static long liteAdCacheTime = 0L;
public static String smaatoCache = null;
public static long smaatoCacheTime = 0L;
public static String smaatoLiteCache = null;
public static long smaatoLiteCacheTime = 0L;

/**
 * Instance references to preferences looked up in onCreate. Unlike the static lists above, they
 * belong to a single activity instance.
 */
ListPreference delayListPref;
CheckBoxPreference useTtsPref;
CheckBoxPreference takeControlPref;
CheckBoxPreference speakContactPref;
CheckBoxPreference switchModePref;
CheckBoxPreference speakContactVibratePref;
CheckBoxPreference switchBackPref;
CheckBoxPreference alwaysResumePref;
CheckBoxPreference screenOffOnlyPref;
CheckBoxPreference playBeepPref;
CheckBoxPreference volumeNextPrevPref;
CheckBoxPreference readMessagePref;
CheckBoxPreference equalizerPref;
CheckBoxPreference equalizerUiPref;
CheckBoxPreference clickNotifyCheckbox;
CheckBoxPreference vibrateCheckbox;
CheckBoxPreference proximityCheckbox;
CheckBoxPreference muteWhileCallCheckbox;
CheckBoxPreference ringerMuteCheckbox;
CheckBoxPreference ringerMuteOnPauseCheckbox;
CheckBoxPreference restartServiceCheckbox;
PreferenceCategory clickSpeedCategory;
/**
 * Loads settings at the start of onCreate and saves them after every change handled on this
 * screen.
 */
protected SettingsLoader playerManager;
private Visualizer visualizer;
private VisualizerView visualizerView;
/**
 * Parallel arrays that buildPlayerPreferences sizes to resolvedPlayers.size() and updatePlayerList
 * fills. They hold the labels shown in the receiver list and the matching "package,class" values.
 */
public CharSequence entryLabels[];
public CharSequence entryValues[];
/**
 * The player checkboxes. The hidden-apps listener walks all of them, and onDestroy clears their
 * icons and empties the list.
 */
List<CheckBoxPreference> playerCheckBoxes = new ArrayList<>();
private boolean resumedFlag = true;
protected Thread workerThread = null;
protected boolean workerRunning = false;
protected boolean workerEnabled = true;
private boolean initialized = false;
/**
 * Set to true by both bind methods.
 */
boolean serviceBound = false;

/**
 * Receives the bound service. The cast to LocalBinder works only for a binder returned in the same
 * process, and the static bradeVoService is what the rest of the code calls.
 */
private ServiceConnection serviceConnection = new ServiceConnection() {
	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		// Assigns and tests for null in one step, so AdUtils.bindToService runs only when a
		// service is in hand.
		if ((bradeVoService = ((BradeVoService.LocalBinder)service).getService()) != null) {
			AdUtils.bindToService(bradeVoService, boundServiceIntent);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		// Cleared when the service connection is lost, so later readers see null.
		bradeVoService = null;
	}
};

/**
 * Created during activity construction on the main thread, so the no-argument Handler binds to the
 * main looper and handleMessage runs there. The message's fields are ignored, and any message
 * triggers the same work.
 */
Handler uiHandler = new Handler() {
	@Override
	public void handleMessage(Message msg) {
		if(adsEnabled) {
			AppLog.enableLog(false);
			AppTracker.startSession(HeadSetController.this.getApplicationContext(), "", AppTracker.ENABLE_AUTO_CACHE);
			// Relaxes the thread policy of this thread, the main thread, to permit everything, so
			// the tracker's disk or network work there is not flagged.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
			// Caches the "inapp" module first, then loads it only if isAdReady reports that it is
			// ready.
			AppTracker.loadModuleToCache(HeadSetController.this.getApplicationContext(), "inapp");
			if (AppTracker.isAdReady("inapp")) {
				AppTracker.loadModule(HeadSetController.this.getApplicationContext(), "inapp");
			}
		}
	}
};

// Gives the freed press count to the preference that currently holds the taken one
void movePressCount(String freedValue, String takenValue) {
	// Called from a change listener before the framework stores the new value, so the caller's
	// getValue still returns its old count, which arrives here as freedValue. Example: PausePlay
	// moves from 1 to 2 while Next holds 2. The Next branch sets Next to 1 and actionIds[1] to 2,
	// and the caller then sets actionIds[2] to 1. Only the first matching preference in this chain
	// is moved.
	if (pausePlayPref.getValue().equals(takenValue)) {
		pausePlayPref.setValue(freedValue);
		pausePlayPref.setSummary(appContext.getResources().getString(R.string.pressureCount) + pausePlayPref.getValue());
		// setValueIndex(index - 1) assumes that the entry at position 0 has value "1", position 1
		// has "2", and so on. Integer.valueOf throws NumberFormatException on a non-numeric value.
		int index = Integer.valueOf(freedValue);
		pausePlayPref.setValueIndex(index - 1);
		// The number written matches the action constants above, here actionPlayPause.
		actionIds[index] = 1;
	} else if (nextPref.getValue().equals(takenValue)) {
		nextPref.setValue(freedValue);
		nextPref.setSummary(appContext.getResources().getString(R.string.pressureCount) + nextPref.getValue());
		int index = Integer.valueOf(freedValue);
		nextPref.setValueIndex(index - 1);
		actionIds[index] = 2;
	} else if (previousPref.getValue().equals(takenValue)) {
		previousPref.setValue(freedValue);
		previousPref.setSummary(appContext.getResources().getString(R.string.pressureCount) + previousPref.getValue());
		int index = Integer.valueOf(freedValue);
		previousPref.setValueIndex(index - 1);
		actionIds[index] = 3;
	} else if (tellHourPref.getValue().equals(takenValue)) {
		tellHourPref.setValue(freedValue);
		tellHourPref.setSummary(appContext.getResources().getString(R.string.pressureCount) + tellHourPref.getValue());
		int index = Integer.valueOf(freedValue);
		tellHourPref.setValueIndex(index - 1);
		actionIds[index] = 4;
	} else if (switchPlayerPref.getValue().equals(takenValue)) {
		switchPlayerPref.setValue(freedValue);
		switchPlayerPref.setSummary(appContext.getResources().getString(R.string.pressureCount) + switchPlayerPref.getValue());
		int index = Integer.valueOf(freedValue);
		switchPlayerPref.setValueIndex(index - 1);
		actionIds[index] = 5;
	} else if (switchVolumePref.getValue().equals(takenValue)) {
		switchVolumePref.setValue(freedValue);
		switchVolumePref.setSummary(appContext.getResources().getString(R.string.pressureCount) + switchVolumePref.getValue());
		int index = Integer.valueOf(freedValue);
		switchVolumePref.setValueIndex(index - 1);
		actionIds[index] = 6;
	} else if (callLastContactPref.getValue().equals(takenValue)) {
		callLastContactPref.setValue(freedValue);
		callLastContactPref.setSummary(appContext.getResources().getString(R.string.pressureCount) + callLastContactPref.getValue());
		int index = Integer.valueOf(freedValue);
		callLastContactPref.setValueIndex(index - 1);
		actionIds[index] = 7;
	} else if (toggleDataPref.getValue().equals(takenValue)) {
		toggleDataPref.setValue(freedValue);
		toggleDataPref.setSummary(appContext.getResources().getString(R.string.pressureCount) + toggleDataPref.getValue());
		int index = Integer.valueOf(freedValue);
		toggleDataPref.setValueIndex(index - 1);
		actionIds[index] = 8;
	} else if (toggleWifiPref.getValue().equals(takenValue)) {
		toggleWifiPref.setValue(freedValue);
		toggleWifiPref.setSummary(appContext.getResources().getString(R.string.pressureCount) + toggleWifiPref.getValue());
		int index = Integer.valueOf(freedValue);
		toggleWifiPref.setValueIndex(index - 1);
		// Wifi has no named constant; 9 is the id used for it both here and in its change
		// listener.
		actionIds[index] = 9;
	}
}

// Stores the press count to action map as a ';' separated list
void saveClickSettings() {
	// Writes to a private preferences file named after the package, not to the default preferences
	// that hold hidden_apps.
	SharedPreferences.Editor editor = appContext.getSharedPreferences(appContext.getApplicationContext().getApplicationInfo().packageName, Context.MODE_PRIVATE).edit();
	String settings = "";
	// With the default identity map this builds "0;1;2;3;4;5;6;7;8;9;", one entry per index
	// including 0, with a trailing separator. A reader that splits on ';' gets ten values because
	// the trailing empty piece is dropped.
	for (int i = 0; i < actionIds.length; i++) {
		settings = settings + String.valueOf(actionIds[i]) + ";";
	}
	editor.putString("ClickSettings", settings);
	// commit writes synchronously on the calling thread, here the UI thread, and returns only when
	// the write has finished.
	editor.commit();
}

/**
 * Returns this activity as a Context, the same object stored in appContext.
 */
public Context getContext() {
	return this;
}

/**
 * Plays the raw silent_sound resource once, on a new thread, so the caller does not wait for
 * MediaPlayer.create. onResume and selectReceiverOnUiThread both call it.
 */
public static void playSilentSound() {
	new Thread(new Runnable() {
		@Override
		public void run() {
			// Each call builds its own player, and the completion listener releases that player,
			// so overlapping calls share no state. Because the creating thread has no Looper, the
			// completion event arrives through the main looper.
			final MediaPlayer player = MediaPlayer.create(appContext, R.raw.silent_sound);
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					player.release();
				}
			});
			player.start();
		}
	}).start();
}

/**
 * Any exception is caught and dropped, such as the IllegalArgumentException that unbindService
 * throws for a connection that is not bound.
 */
final void unbindBradeVoService() {
	try {
		appContext.unbindService(serviceConnection);
	} catch (Exception e) {}
}

/**
 * Binds again with the intent from startAndBindService, which must have run first or the intent is
 * null. BIND_AUTO_CREATE starts the service if it is not running.
 */
final void bindBradeVoService() {
	appContext.bindService(boundServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	serviceBound = true;
}

/**
 * Creates the intent stored in boundServiceIntent and binds with BIND_AUTO_CREATE. onCreate calls
 * this, and onResume later binds again through bindBradeVoService with the same connection object.
 */
public final void startAndBindService() {
	boundServiceIntent = new Intent(appContext, BradeVoService.class);
	appContext.bindService(boundServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	serviceBound = true;
}

/**
 * Speaks on a worker thread and does nothing until the engine exists and its init has reported
 * success. Any exception from the engine is caught and dropped.
 */
public static void speakText(final String text) {
	new Thread(new Runnable() {
		@Override
		public void run() {
			try {
				if (tts != null && ttsReady) {
					// Resets the language to the current default locale on every call, so a device
					// locale change applies to the next phrase.
					tts.setLanguage(Locale.getDefault());
					// Queue mode 0 is TextToSpeech.QUEUE_FLUSH, so speech still queued is dropped
					// in favour of this text.
					tts.speak(text, 0, null);
				}
			} catch (Exception e) {}
		}
	}).start();
}

/**
 * Adds a managed-players category at the end of the screen, with one non-persistent checkbox per
 * resolved player except this app's own MediaButtonIntentReceiver, and sets defaultPlayerFound
 * when a player matches the preferred class. It reads resolvedPlayers, preferredPlayerKey and
 * hiddenAppNames, which this class does not assign before onCreate calls it, so they must already
 * be filled.
 */
private void buildPlayerPreferences() {
	PreferenceCategory target = new PreferenceCategory(this);
	target.setTitle(R.string.ManagedPlayers);
	this.getPreferenceScreen().addPreference(target);
	// A single listener shared by all the player checkboxes.
	Preference.OnPreferenceChangeListener listener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			StringBuilder sb = new StringBuilder();
			boolean first = true;
			for(CheckBoxPreference cbp : playerCheckBoxes) {
				// The changed checkbox still shows its old state here, so its new state comes from
				// newValue, while every other checkbox is read through isChecked. Example: with
				// checkboxes keyed A, B and C where B is already unchecked, unchecking C yields
				// "B,C".
				if((preference == cbp && newValue == Boolean.FALSE) || (preference != cbp && !cbp.isChecked())) {
					if(!first) {
						sb.append(",");
					} else {
						first = false;
					}
					sb.append(cbp.getKey());
				}
			}
			// Saved to the default shared preferences, a different file from the one
			// saveClickSettings writes.
			PreferenceManager.getDefaultSharedPreferences(HeadSetController.this).edit().putString("hidden_apps", sb.toString()).commit();
			// Shows a warning notification when the hidden list contains the preferred player's
			// class name, part 1 of preferredPlayerKey. The change is still accepted.
			if(sb.toString().indexOf(preferredPlayerKey.split(",")[1])!=-1) {
				NotificationHelper notifier = new NotificationHelper(HeadSetController.appContext);
				notifier.show("Warning","You must select default player", R.drawable.icon, HeadSetController.class);
				notifier.setDuration(10);
			}
			hiddenAppsList = sb.toString();
			// Returning true lets the checkbox take its new state. The state itself is not
			// persisted because setPersistent(false) was called.
			return true;
		}
	};
	// Sized for every resolved player, including any that are skipped below, because
	// updatePlayerList fills one slot for each entry in resolvedPlayers.
	entryLabels = new CharSequence[resolvedPlayers.size()];
	entryValues = new CharSequence[resolvedPlayers.size()];
	String defaultPlayerClass = preferredPlayerKey.split(",")[1];
	for(ResolveInfo pkg : resolvedPlayers) {
		// The app's own receiver gets no checkbox.
		if(MediaButtonIntentReceiver.class.getName().equals(pkg.activityInfo.name))
			continue;

		// A substring match on the activity name, so a preferred class whose name is contained in
		// a longer name also counts as found.
		if(pkg.activityInfo.name.indexOf(defaultPlayerClass)!=-1) {
			defaultPlayerFound = true;
		}

		CheckBoxPreference cbp = new CheckBoxPreference(this);
		cbp.setTitle(MediaButtonHelper.getAppLabel(pkg, getPackageManager()));
		cbp.setLayoutResource(R.layout.checkboxlayout_with_icon);
		// Not persistent: its state comes only from hiddenAppNames, and the listener saves it as
		// hidden_apps.
		cbp.setPersistent(false);
		PackageManager mgr = getPackageManager();
		cbp.setIcon(pkg.activityInfo.applicationInfo.loadIcon(mgr));
		// The key joins the APK path and the receiver class, for example "/data/app/x.apk" +
		// "p.Receiver". Splitting on ".apk", a regular expression in which the dot matches any
		// character, leaves "p.Receiver" as element 1.
		cbp.setKey(pkg.activityInfo.applicationInfo.sourceDir + pkg.activityInfo.name);
		String fullKey = cbp.getKey().split(".apk")[1];
		// Checked unless the class name occurs in the printed form of hiddenAppNames. The test is
		// a substring search on that text.
		cbp.setChecked(hiddenAppNames.toString().indexOf(fullKey) == -1);
		cbp.setOnPreferenceChangeListener(listener);
		target.addPreference(cbp);
		playerCheckBoxes.add(cbp);
	}
}

/**
 * Fills the receiver list from resolvedPlayers, selects the preferred player if its key is
 * present, and installs the listener that switches players.
 */
private void updatePlayerList() {
	for(int i = 0; i < resolvedPlayers.size(); i++) {
		entryLabels[i] = MediaButtonHelper.getAppLabel(resolvedPlayers.get(i),getPackageManager());
		// Each value is "package,class", the same format as preferredPlayerKey, so
		// findIndexOfValue can match the key directly.
		entryValues[i] = resolvedPlayers.get(i).activityInfo.packageName +","+resolvedPlayers.get(i).activityInfo.name;
	}
	ListPreference list = receiverListPref;
	list.setEntries(entryLabels);
	list.setEntryValues(entryValues);
	// Both variables get the same index. A value of -1 means the saved key matches no resolved
	// player.
	preferredPlayerIndex = list.findIndexOfValue(preferredPlayerKey);
	int preferenceIndex = list.findIndexOfValue(preferredPlayerKey);
	if(preferredPlayerIndex != -1) {
		receiverListPref.setValueIndex(preferenceIndex);
		ResolveInfo info = resolvedPlayers.get(preferredPlayerIndex);
		// Rebuilds the key from the resolved entry and splits it, keeping preferredPlayerParts in
		// step with the key.
		preferredPlayerParts = (preferredPlayerKey = info.activityInfo.packageName + "," + info.activityInfo.name).split(",");
		list.setValue(preferredPlayerKey);
		list.setValueIndex(preferredPlayerIndex);
		// Saves, then shows the player's label in the category title as "<title> ( <label> )".
		playerManager.saveSettings();
		selectedPlayerCategory.setTitle(String.format("%s ( %s )",appContext.getResources().getString(R.string.PrefPreferedPlayer), preferredPlayerLabel = MediaButtonHelper.getAppLabel(
			resolvedPlayers.get(preferredPlayerIndex), appContext.getPackageManager())));
	} else {
		// Only the visible selection moves to the first entry; preferredPlayerIndex stays -1.
		// onCreate's title step then fails with an index error and falls back to index 0.
		receiverListPref.setValueIndex(0);
	}

	receiverListPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// newValue is one of entryValues, so its index points into resolvedPlayers.
			preferredPlayerIndex = receiverListPref.findIndexOfValue(newValue.toString());
			ResolveInfo info = resolvedPlayers.get(preferredPlayerIndex);
			preferredPlayerParts = (preferredPlayerKey = info.activityInfo.packageName + "," + info.activityInfo.name).split(",");
			receiverListPref.setValue(newValue.toString());
			receiverListPref.setValueIndex(preferredPlayerIndex);
			playerManager.saveSettings();
			selectedPlayerCategory.setTitle(String.format("%s ( %s )",appContext.getResources().getString(R.string.PrefPreferedPlayer),preferredPlayerLabel = MediaButtonHelper.getAppLabel(
				resolvedPlayers.get(preferredPlayerIndex), appContext.getPackageManager())));
			// When restartServiceOnChange is set, this calls unbind and then bind on the connected
			// service, which must be non-null at this point.
			if(restartServiceOnChange) {
				bradeVoService.unbind();
				bradeVoService.bind();
			}
			// Returning false stops the framework from storing newValue itself, since the value
			// and the index were already set above.
			return false;
		}
	});
}

/**
 * Builds the screen from R.xml.prefs and wires it up, and the order matters. The resource must be
 * added before any findPreference call. appContext and instance must be set before SettingsLoader
 * and the listeners use them, and loadSettings runs before anything reads the settings statics.
 */
@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	addPreferencesFromResource(R.xml.prefs);
	appContext = this;
	instance = this;
	// firstRun becomes false as soon as any instance of this activity is created.
	firstRun = false;
	playerManager = new SettingsLoader(appContext);
	playerManager.loadSettings();

	// The engine is created on a worker thread. An engine left in the static field by an earlier
	// instance is shut down first, and ttsReady becomes true only when onInit reports SUCCESS.
	new Thread() {
		@Override
		public void run() {
			if (tts != null) tts.shutdown();
			tts = new TextToSpeech(appContext, new TextToSpeech.OnInitListener() {
				@Override
				public void onInit(int status) {
					ttsReady = status == TextToSpeech.SUCCESS;
				}
			});
		}
	}.start();
	// Connection callbacks run on the main thread, so onServiceConnected can only arrive after
	// onCreate returns. bradeVoService stays unset from this binding for the rest of this method.
	startAndBindService();
	// Keys must match R.xml.prefs exactly, including their mixed case. findPreference returns null
	// for an unknown key, and the first call on that reference then throws.
	PreferenceCategory controlCategory = (PreferenceCategory) this.getPreferenceScreen().findPreference("COntrolCategory");
	receiverListPref = (ListPreference) this.getPreferenceScreen().findPreference("ReceiverList");
	delayListPref = (ListPreference) this.getPreferenceScreen().findPreference("DelayList");
	localeListPref = (ListPreference) this.getPreferenceScreen().findPreference("LocaleList");
	clickSpeedCategory = (PreferenceCategory) this.getPreferenceScreen().findPreference("ClickSpeed");
	selectedPlayerCategory = (PreferenceCategory) this.getPreferenceScreen().findPreference("Selected_player");
	useTtsPref = (CheckBoxPreference) this.getPreferenceScreen().findPreference("useTTS");
	alwaysResumePref = (CheckBoxPreference) this.getPreferenceScreen().findPreference("alwaysResumePlaying");
	volumeNextPrevPref = (CheckBoxPreference) this.getPreferenceScreen().findPreference("VolumeforNextAndreviousisRunning");
	screenOffOnlyPref = (CheckBoxPreference) this.getPreferenceScreen().findPreference("controlWhenScreenIsOFFOnly");
	playBeepPref = (CheckBoxPreference) this.getPreferenceScreen().findPreference("playBeep");
	readMessagePref = (CheckBoxPreference) this.getPreferenceScreen().findPreference("readMessage");
	takeControlPref = (CheckBoxPreference) this.getPreferenceScreen().findPreference("takeControlofButton");
	equalizerPref = (CheckBoxPreference) this.getPreferenceScreen().findPreference("equalizer");
	equalizerUiPref = (CheckBoxPreference) this.getPreferenceScreen().findPreference("equalizerUI");
	speakContactPref = (CheckBoxPreference) this.getPreferenceScreen().findPreference("speakContact");
	switchModePref = (CheckBoxPreference) this.getPreferenceScreen().findPreference("switchModeButton");
	speakContactVibratePref = (CheckBoxPreference) this.getPreferenceScreen().findPreference("speakContactVibrate");
	switchBackPref = (CheckBoxPreference) this.getPreferenceScreen().findPreference("switchBackToNormal");
	pressCountPref = (ListPreference) this.getPreferenceScreen().findPreference("PressCount");
	pressCountValuesPref = (ListPreference) this.getPreferenceScreen().findPreference("PressCountValues");
	pausePlayPref = (ListPreference) this.getPreferenceScreen().findPreference("PausePlay");
	nextPref = (ListPreference) this.getPreferenceScreen().findPreference("Next");
	previousPref = (ListPreference) this.getPreferenceScreen().findPreference("Previous");
	switchPlayerPref = (ListPreference) this.getPreferenceScreen().findPreference("SwitchPlayer");
	setVolumePref = (ListPreference) this.getPreferenceScreen().findPreference("SetVolume");
	toggleDataPref = (ListPreference) this.getPreferenceScreen().findPreference("ToggleData");
	toggleWifiPref = (ListPreference) this.getPreferenceScreen().findPreference("ToggleWifi");
	tellHourPref = (ListPreference) this.getPreferenceScreen().findPreference("TellHour");
	switchVolumePref = (ListPreference) this.getPreferenceScreen().findPreference("SwitchVolume");
	callLastContactPref = (ListPreference) this.getPreferenceScreen().findPreference("callLastContact");
	clickNotifyCheckbox = (CheckBoxPreference) this.getPreferenceScreen().findPreference("clickNotify");
	vibrateCheckbox = (CheckBoxPreference) this.getPreferenceScreen().findPreference("vibrate");
	proximityCheckbox = (CheckBoxPreference) this.getPreferenceScreen().findPreference("proximity");
	muteWhileCallCheckbox = (CheckBoxPreference) this.getPreferenceScreen().findPreference("muteWhileCall");
	ringerMuteCheckbox = (CheckBoxPreference) this.getPreferenceScreen().findPreference("ringerMute");
	ringerMuteOnPauseCheckbox = (CheckBoxPreference) this.getPreferenceScreen().findPreference("ringerMuteOnPause");
	restartServiceCheckbox = (CheckBoxPreference) this.getPreferenceScreen().findPreference("restartService");

	// Each press-count list shows "<pressureCount text><value>" as its summary. On a change, it
	// swaps the displaced action back onto its own old count, records its own action under the new
	// count, and saves the map.
	pausePlayPref.setSummary(HeadSetController.appContext.getResources().getString(R.string.pressureCount)+pausePlayPref.getValue());
	pausePlayPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// getValue still returns the old count because this listener runs before the framework
			// stores newValue.
			movePressCount(pausePlayPref.getValue(), newValue.toString());
			pausePlayPref.setSummary(appContext.getResources().getString(R.string.pressureCount)+newValue.toString());
			// Runs after movePressCount. The swap writes the slot of the old count and this line
			// writes the slot of the new one, so neither overwrites the other.
			actionIds[Integer.valueOf(newValue.toString())] = actionPlayPause;
			saveClickSettings();
			// Returning true lets the framework store and persist newValue.
			return true;
		}
	});
	nextPref.setSummary(HeadSetController.appContext.getResources().getString(R.string.pressureCount)+nextPref.getValue());
	nextPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			movePressCount(nextPref.getValue(), newValue.toString());
			nextPref.setSummary(appContext.getResources().getString(R.string.pressureCount)+newValue.toString());
			actionIds[Integer.valueOf(newValue.toString())] = actionNext;
			saveClickSettings();
			return true;
		}
	});
	previousPref.setSummary(HeadSetController.appContext.getResources().getString(R.string.pressureCount)+previousPref.getValue());
	previousPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			movePressCount(previousPref.getValue(), newValue.toString());
			previousPref.setSummary(appContext.getResources().getString(R.string.pressureCount)+newValue.toString());
			actionIds[Integer.valueOf(newValue.toString())] = actionPrevious;
			saveClickSettings();
			return true;
		}
	});
	switchPlayerPref.setSummary(HeadSetController.appContext.getResources().getString(R.string.pressureCount)+switchPlayerPref.getValue());
	switchPlayerPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			movePressCount(switchPlayerPref.getValue(), newValue.toString());
			switchPlayerPref.setSummary(appContext.getResources().getString(R.string.pressureCount)+newValue.toString());
			actionIds[Integer.valueOf(newValue.toString())] = actionNextPlayer;
			saveClickSettings();
			return true;
		}
	});
	switchVolumePref.setSummary(HeadSetController.appContext.getResources().getString(R.string.pressureCount)+switchVolumePref.getValue());
	switchVolumePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			movePressCount(switchVolumePref.getValue(), newValue.toString());
			switchVolumePref.setSummary(appContext.getResources().getString(R.string.pressureCount)+newValue.toString());
			actionIds[Integer.valueOf(newValue.toString())] = actionSwitchVolume;
			saveClickSettings();
			return true;
		}
	});
	tellHourPref.setSummary(HeadSetController.appContext.getResources().getString(R.string.pressureCount)+tellHourPref.getValue());
	tellHourPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			movePressCount(tellHourPref.getValue(), newValue.toString());
			tellHourPref.setSummary(appContext.getResources().getString(R.string.pressureCount)+newValue.toString());
			actionIds[Integer.valueOf(newValue.toString())] = actionTellHour;
			saveClickSettings();
			return true;
		}
	});
	callLastContactPref.setSummary(HeadSetController.appContext.getResources().getString(R.string.pressureCount)+callLastContactPref.getValue());
	callLastContactPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			movePressCount(callLastContactPref.getValue(), newValue.toString());
			callLastContactPref.setSummary(appContext.getResources().getString(R.string.pressureCount)+newValue.toString());
			actionIds[Integer.valueOf(newValue.toString())] = actionCallLastContact;
			saveClickSettings();
			return true;
		}
	});
	toggleDataPref.setSummary(HeadSetController.appContext.getResources().getString(R.string.pressureCount)+toggleDataPref.getValue());
	toggleDataPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			movePressCount(toggleDataPref.getValue(), newValue.toString());
			toggleDataPref.setSummary(appContext.getResources().getString(R.string.pressureCount)+newValue.toString());
			actionIds[Integer.valueOf(newValue.toString())] = actionToggleData;
			saveClickSettings();
			return true;
		}
	});
	toggleWifiPref.setSummary(HeadSetController.appContext.getResources().getString(R.string.pressureCount)+toggleWifiPref.getValue());
	toggleWifiPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			movePressCount(toggleWifiPref.getValue(), newValue.toString());
			toggleWifiPref.setSummary(appContext.getResources().getString(R.string.pressureCount)+newValue.toString());
			// Uses 9 directly for the wifi action, matching movePressCount.
			actionIds[Integer.valueOf(newValue.toString())] = 9;
			saveClickSettings();
			return true;
		}
	});

	// Runs before updatePlayerList, which needs the entryLabels and entryValues arrays allocated
	// here. It also sets defaultPlayerFound, which the check below reads.
	buildPlayerPreferences();

	// API 18 and later get an extra checkbox for keeping the service running. It is added to the
	// control category, and its state comes from keepServiceRunningEnabled.
	if (Build.VERSION.SDK_INT >= 18) {
		Preference.OnPreferenceChangeListener keepServiceRunningListener = new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				keepServiceRunningEnabled = (Boolean) newValue;
				playerManager.saveSettings();
				return true;
			}
		};
		CheckBoxPreference keepServiceRunningPref = new CheckBoxPreference(this);
		keepServiceRunningPref.setTitle(appContext.getResources().getString(R.string.keepServiceRunning));
		keepServiceRunningPref.setSummary(appContext.getResources().getString(R.string.keepServiceRunningSummary));
		keepServiceRunningPref.setLayoutResource(R.layout.checkboxlayout_with_icon);
		// Not persistent, so its shown state comes from the static each time the screen is built.
		keepServiceRunningPref.setPersistent(false);
		keepServiceRunningPref.setIcon(R.drawable.stop);
		keepServiceRunningPref.setKey("keepServiceRunning");
		keepServiceRunningPref.setChecked(keepServiceRunningEnabled);
		keepServiceRunningPref.setOnPreferenceChangeListener(new KeepServiceRunningChangeListener(this));
		controlCategory.addPreference(keepServiceRunningPref);
		controlCategory.addPreference(keepServiceRunningPref);
	}

	// Without a match, the first resolved player becomes preferred and is saved. resolvedPlayers
	// must not be empty here, or get(0) throws.
	if(!defaultPlayerFound) {
		preferredPlayerKey = resolvedPlayers.get(0).activityInfo.packageName + "," + resolvedPlayers.get(0).activityInfo.name;
		playerManager.saveSettings();
	}
	// Must follow the fallback above, so that a rewritten key is the one looked up in the list.
	updatePlayerList();
	// Selects the delay entry whose value equals clickSpeedMs, or the first entry when none does.
	// For example, a speed of 200 matches an entry whose value is "200".
	int preferenceIndex = delayListPref.findIndexOfValue(clickSpeedMs.toString());
	if(preferenceIndex != -1) {
		delayListPref.setValueIndex(preferenceIndex);
	} else {
		delayListPref.setValueIndex(0);
	}

	// With clickSpeedMs at 200, for example, the title reads "<ClickSpeed text> (current:200 ms)".
	clickSpeedCategory.setTitle(String.format("%s (current:%s ms)", appContext.getResources().getString(R.string.ClickSpeed), clickSpeedMs.toString()));
	// preferredPlayerIndex can be -1 after updatePlayerList. get(-1) then throws, and the catch
	// resets the index to 0, saves, and builds the title from the first player.
	try {
		selectedPlayerCategory.setTitle(String.format("%s ( %s )",appContext.getResources().getString(R.string.PrefPreferedPlayer), preferredPlayerLabel = MediaButtonHelper.getAppLabel(
			resolvedPlayers.get(preferredPlayerIndex), appContext.getPackageManager())));
	} catch (Exception e) {
		preferredPlayerIndex = 0;
		playerManager.saveSettings();
		selectedPlayerCategory.setTitle(String.format("%s ( %s )",appContext.getResources().getString(R.string.PrefPreferedPlayer), preferredPlayerLabel = MediaButtonHelper.getAppLabel(
			resolvedPlayers.get(preferredPlayerIndex), appContext.getPackageManager())));
	}

	// Click listeners run after the checkbox has toggled itself, so isChecked already returns the
	// new state, which is copied into the static before saving.
	screenOffOnlyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			screenOff = ((CheckBoxPreference)preference).isChecked();
			playerManager.saveSettings();
			return true;
		}
	});
	// Some checkboxes are set from their statics before their listeners are attached. The others
	// show whatever state the preference itself holds.
	volumeNextPrevPref.setChecked(volumeNextPrevEnabled);
	volumeNextPrevPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			volumeNextPrevEnabled = ((CheckBoxPreference)preference).isChecked();
			playerManager.saveSettings();
			return true;
		}
	});
	alwaysResumePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			alwaysResume = ((CheckBoxPreference)preference).isChecked();
			playerManager.saveSettings();
			return true;
		}
	});
	readMessagePref.setChecked(readMessageEnabled);
	readMessagePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			readMessageEnabled = ((CheckBoxPreference)preference).isChecked();
			playerManager.saveSettings();
			return true;
		}
	});
	playBeepPref.setChecked(playBeepEnabled);
	playBeepPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			playBeepEnabled = ((CheckBoxPreference)preference).isChecked();
			playerManager.saveSettings();
			return true;
		}
	});
	useTtsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			speechEnabled = ((CheckBoxPreference)preference).isChecked();
			playerManager.saveSettings();
			return true;
		}
	});
	switchModePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			switchModeEnabled = ((CheckBoxPreference)preference).isChecked();
			playerManager.saveSettings();
			return true;
		}
	});
	switchBackPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			resetVolumeMode = ((CheckBoxPreference)preference).isChecked();
			playerManager.saveSettings();
			return true;
		}
	});
	speakContactPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			speakEnabled = ((CheckBoxPreference)preference).isChecked();
			playerManager.saveSettings();
			return true;
		}
	});
	speakContactVibratePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			speakContactVibrate = ((CheckBoxPreference)preference).isChecked();
			playerManager.saveSettings();
			return true;
		}
	});
	equalizerPref.setChecked(equalizerEnabled);
	equalizerPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			equalizerEnabled = ((CheckBoxPreference)preference).isChecked();
			playerManager.saveSettings();
			return true;
		}
	});
	equalizerUiPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			equalizerUiEnabled = ((CheckBoxPreference)preference).isChecked();
			playerManager.saveSettings();
			return true;
		}
	});
	takeControlPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			receiverEnabled = ((CheckBoxPreference)preference).isChecked();
			playerManager.saveSettings();
			return true;
		}
	});
	delayListPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			int index = delayListPref.findIndexOfValue(newValue.toString());
			if(index!=-1) {
				// Integer.decode reads a leading 0 as octal and "0x" as hex, so list values must
				// be plain decimal. An unmatched value keeps the old speed, but the title update
				// and the save still run.
				clickSpeedMs = Integer.decode(newValue.toString());
			}
			clickSpeedCategory.setTitle(String.format("%s (current:%s ms)", appContext.getResources().getString(R.string.ClickSpeed), clickSpeedMs.toString()));
			playerManager.saveSettings();
			return true;
		}
	});
	// The fuller listener classes take the place of their inline twins
	readMessagePref.setOnPreferenceClickListener(new ReadMessageClickListener(this));
	equalizerPref.setOnPreferenceClickListener(new EqualizerClickListener(this));
	equalizerUiPref.setOnPreferenceClickListener(new EqualizerUiClickListener(this));
	delayListPref.setOnPreferenceChangeListener(new ClickSpeedChangeListener(this));
	clickNotifyCheckbox.setOnPreferenceClickListener(new ClickNotifyClickListener(this));
	vibrateCheckbox.setOnPreferenceClickListener(new VibrateClickListener(this));
	proximityCheckbox.setOnPreferenceClickListener(new ProximityClickListener(this));
	muteWhileCallCheckbox.setOnPreferenceClickListener(new MuteWhileCallClickListener(this));
	ringerMuteCheckbox.setOnPreferenceClickListener(new RingerMuteClickListener(this));
	ringerMuteOnPauseCheckbox.setOnPreferenceClickListener(new RingerMuteOnPauseClickListener(this));
	restartServiceCheckbox.setOnPreferenceClickListener(new RestartServiceClickListener(this));
	new AdStartDelayThread(this).start();
}

/**
 * Opens the receiver list dialog as if the user had tapped it. It needs instance to be set by
 * onCreate, and the work is posted to the UI thread because preference views may only be touched
 * there.
 */
protected static void selectReceiverOnUiThread() {
	instance.runOnUiThread(new Runnable(){
		@Override
		public void run() {
			playSilentSound();
			ListAdapter rootAdapter = instance.getPreferenceScreen().getRootAdapter();
			// Walks the root adapter to find the position of the ReceiverList preference, then
			// passes that position to onItemClick, which opens it. The loop stops at the first
			// match and does nothing if the preference is absent.
			for (int i = 0; i < rootAdapter.getCount(); i++) {
				if (rootAdapter.getItem(i).equals(instance.findPreference("ReceiverList"))) {
					instance.getPreferenceScreen().onItemClick(null, null, i, 0L);
					break;
				}
			}
		}
	});
}

@Override
public void onResume() {
	// Runs each time the screen returns to the foreground: it marks resumeActive, binds again with
	// the same connection, reloads fbAdPreference if it exists, and plays the silent sound.
	super.onResume();
	resumeActive = true;
	bindBradeVoService();
	if(fbAdPreference!=null) {
		fbAdPreference.reloadAd();
	}
	playSilentSound();
}

@Override
protected void onPause() {
	super.onPause();
}

@Override
protected void onStop() {
	// Undoes onResume's binding and clears the cache directory each time the screen leaves view.
	super.onStop();
	if(adPref!=null) {
		// Release errors are dropped so that the unbind and the cache cleanup still run.
		try {
			adPref.release();
		} catch(Exception e) {}
	}
	unbindBradeVoService();
	// Only direct children are deleted, and File.delete fails on a non-empty subdirectory, which
	// is left in place. If listFiles returns null, reading its length throws and the catch logs
	// the failure.
	String cacheDir = appContext.getCacheDir() + "";
	File file = new File(cacheDir);
	if (file.isDirectory()) {
		try {
			File[] children = file.listFiles();
			if(children.length>0){
				for (int i = 0; i < children.length; i++) {
					children[i].delete();
				}
			}
		} catch (Exception e) {
			Log.e("Cache", "failed cache clean");
		}
	}
}

@Override
public void onDestroy() {
	// Drops the player icons so the list no longer holds their drawables, releases the visualizer,
	// and flags the service as stopped.
	super.onDestroy();
	for(CheckBoxPreference checkBox : playerCheckBoxes) {
		checkBox.setIcon(null);
	}
	playerCheckBoxes.clear();
	// fbAdPreference may be null; the catch absorbs that exception along with any thrown by
	// release.
	try {
		fbAdPreference.release();
	} catch(Exception e) {}
	if(visualizer!=null) {
		// The visualizer is disabled before it is released.
		visualizer.setEnabled(false);
		visualizer.release();
	}
	visualizerView = null;
	if(bradeVoService!=null) {
		bradeVoService.stopped = true;
	}
}

@Override
public boolean onCreateOptionsMenu(Menu menu) {
	// Inflates R.menu.menu; returning true lets the menu be shown.
	getMenuInflater().inflate(R.menu.menu, menu);
	return true;
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
	// A ShareHelper is built on every selection, though only the share item uses it.
	ShareHelper shareHelper = new ShareHelper(this);
	boolean handled;
	switch (item.getItemId()) {
		case R.id.showMyApps:
			startActivity(new Intent("android.intent.action.VIEW",
				Uri.parse("https://play.google.com/store/search?q=pub%3AExamplePublisher&c=apps")));
			handled = true;
			break;
		case R.id.aboutBtnTxt:
			startActivity(new Intent(this, BradeVoAbout.class));
			handled = true;
			break;
		case R.id.ShareOnFaceBook:
			shareHelper.share();
			handled = true;
			break;
		case R.id.PrivacyAndPolicy:
			// The privacy page that opens depends on whether READ_CONTACTS is granted: one page
			// when it is, another when it is not.
			startActivity(AdUtils.hasPermission(this, "android.permission.READ_CONTACTS")
				? new Intent("android.intent.action.VIEW",
					Uri.parse("http://privacy.example/privacy_policy.htm"))
				: new Intent("android.intent.action.VIEW",
					Uri.parse("http://privacy.example/privacy_policy2.htm")));
			handled = true;
			break;
		case R.id.exitBtnTxt:
			finish();
			handled = true;
			break;
		default:
			// Items not listed fall through to the framework's default handling.
			handled = super.onOptionsItemSelected(item);
			break;
	}
	return handled;
}

}

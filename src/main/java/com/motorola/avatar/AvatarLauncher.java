/*
 * Tabbed launcher for Avatar packages. The Packages tab lists folders that contain an app.lua and
 * can start the Avatar service or install a home-screen shortcut for the selected one. The Cloud
 * tab shows CloudService status and starts sync or clean, and the Debug tab wipes shared storage
 * and toggles record and replay. onCreate builds the three tabs and then wires each one. Launch
 * and shortcut both build their command line from the selected package, its root, the scene text
 * field and the record/replay flags, while a Handler-driven refresher updates the cloud status
 * until onDestroy removes it.
 */
package com.motorola.avatar;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.avatar.cloud.client.CloudService;
import com.motorola.avatar.cloud.client.DeviceStorage;
import com.motorola.avatar.util.IOHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AvatarLauncher extends TabActivity
{
    private static final String TAG = Avatar.TAG + "-" + AvatarLauncher.class.getSimpleName();
    
    /**
     * Parent directory of each listed package, appended in step with the adapter so that
     * mSelectedIndex picks the matching root.
     */
    private ArrayList<String> mRoots;
    private int mSelectedIndex = 0;
    /**
     * An empty string means nothing has been chosen yet; both buttons check this before building a
     * command line.
     */
    private String mSelectedPackage = "";
    /**
     * These flags are set by the Debug checkboxes. They add -record or -replay to the command line
     * and change the launch reason to "splash_play".
     */
    private boolean mRecordNext = false;
    private boolean mReplayNext = false;

    
    /**
     * Scans the data directory and then each direct subfolder of data/content, searching at most 3
     * levels deep for app.lua.
     */
    private void setupPackagesTab() {
        final ListView packageList = (ListView) findViewById(R.id.listViewPackages);
        
        // change selected package immediately
        packageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick( AdapterView<?> myAdapter, View myView,
                    int myItemInt, long mylng) {
                mSelectedIndex = myItemInt;
                mSelectedPackage = (String)(packageList.getItemAtPosition(myItemInt));
            }
        });
        
        mRoots = new ArrayList<String>();

        // get the list of installed packages
        ArrayAdapter<String> adapter = new ArrayAdapter<String>( this, android.R.layout.simple_list_item_1 );
        packageList.setAdapter(adapter);

        // from the data directory
        addPackages(getApplicationInfo().dataDir, adapter, mRoots, 3);
        
        // and also from content (for installed packages)
        File contentRoot = new File(getApplicationInfo().dataDir + "/content/");
        if (contentRoot != null) {
            // listFiles returns null when the folder is missing or unreadable, in which case no
            // content packages are added.
            File[] files = contentRoot.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        addPackages(file.getAbsolutePath(), adapter, mRoots, 3);
                    }
                }
            }
        }
        
        // finish populating the list
        adapter.notifyDataSetChanged();

        // launch button pressed
        final Button launchButton = (Button) findViewById( R.id.buttonLaunch );
        launchButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {

                // abort if no package selected
                if (mSelectedPackage.isEmpty()) {
                    Toast.makeText(AvatarLauncher.this, "No package selected!", Toast.LENGTH_SHORT).show();
                    return;
                }
                
                // stop service if already started
                stopService(new Intent(AvatarLauncher.this, Avatar.class));
                
                // create command line
                String cmdLine = makeCommandLine();
                
                // notify UI
                Toast.makeText(AvatarLauncher.this, "Launching \"" + cmdLine + "\"", Toast.LENGTH_SHORT).show();
                if( Avatar.DEBUG) Log.d(TAG, "Launching Avatar with command line \"" + cmdLine + "\"");

                // start service
                Intent startAvatar = new Intent(AvatarLauncher.this, Avatar.class);
                startAvatar.putExtra("com.motorola.avatar.EXTRA_CMDLINE", cmdLine);
                startAvatar.putExtra("com.motorola.avatar.EXTRA_REASON", (mRecordNext || mReplayNext) ? "splash_play" : "launcher");
                startService(startAvatar);
                
                // quit the launcher
                finish();    
            }
        });        

        // shortcut button pressed
        final Button shortcutButton = (Button) findViewById( R.id.buttonMakeShortcut );
        shortcutButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                
                // abort if no package selected
                if (mSelectedPackage.isEmpty()) {
                    Toast.makeText(AvatarLauncher.this, "No package selected!", Toast.LENGTH_SHORT).show();
                    return;
                }
                
                // create command line
                String cmdLine = makeCommandLine();
                
                // notify UI
                Toast.makeText(AvatarLauncher.this, "Creating shortcut with \"" + cmdLine + "\"", Toast.LENGTH_LONG).show();
                if( Avatar.DEBUG ) Log.d(TAG, "Creating shortcut with command line \"" + cmdLine + "\"");
                
                // create intent
                Intent launchIntent = new Intent(getBaseContext(), AvatarShortcut.class);
                launchIntent.putExtra("com.motorola.avatar.EXTRA_CMDLINE", cmdLine);
                launchIntent.putExtra("com.motorola.avatar.EXTRA_REASON", "shortcut");

                // use scene name first, otherwise default package name
                String sceneParam = getScene();
                Intent installIntent = new Intent();
                installIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                // The shortcut label is the scene text, or the package name when the scene field
                // is empty.
                installIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, sceneParam.isEmpty() ? mSelectedPackage : sceneParam);
                installIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.drawable.linehat));
                
                // send the install broadcast
                try {
                    // The launch intent is written to a URI string and parsed back. If parsing or
                    // sending throws, no shortcut is installed, but the launcher still finishes.
                    installIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, Intent.parseUri(launchIntent.toUri(0), 0) );
                    getApplicationContext().sendBroadcast(installIntent);
                } catch (Exception e) {
                    // oh well
                }
                
                // done
                finish();      
            }
        });        
    }

    private String getScene() {
        EditText sceneParamText = (EditText) findViewById(R.id.sceneParamText);        
        return sceneParamText.getText().toString();        
    }
    
    /**
     * The shared directory is created if needed. Example: with shared /s, root /r, package demo,
     * scene intro and record on, the result is "-shared /s -root /r -package demo -scene intro
     * -record replay.rec". Both flags may be on, which adds both options.
     */
    private String makeCommandLine() {
        // create command line
        File sharedDir = DeviceStorage.getSharedDir(AvatarLauncher.this);
        sharedDir.mkdirs();

        String sceneParam = getScene();

        return "-shared " + sharedDir.getAbsolutePath() + 
             " -root " + mRoots.get(mSelectedIndex) +
             " -package " + mSelectedPackage +
             (sceneParam.isEmpty() ? "" : " -scene " + sceneParam) +
             (mRecordNext ? " -record replay.rec" : "") +
             (mReplayNext ? " -replay replay.rec" : "");     
    }
    
    /**
     * Created in setupCloudTab before the refresher first runs, because each run reposts through
     * it.
     */
    private Handler m_handler;
    /**
     * Refreshes the sync button, status text and progress bar, then reposts itself every 250 ms
     * until the launcher is destroyed.
     */
    private Runnable m_statusChecker = new Runnable() {
        @Override
        public void run() {
           // update sync button regardless
           Button syncButton = (Button) findViewById( R.id.buttonSync );
           syncButton.setEnabled(!CloudService.isBusy());
           
           // update status string
           String statusLabel = CloudService.getStatusString();
           TextView statusText = (TextView) findViewById( R.id.labelStatus );     
           statusText.setText(statusLabel);

           // update status bar
           int maxProgress = 1000;
           // Values outside 0..1 show an empty bar; the rest are scaled to 0..1000, e.g. 0.375
           // becomes 375.
           float progress = CloudService.getDownloadProgress();
           if (progress < 0.0f || progress > 1.0f) {
               progress = 0.0f;
           }
           ProgressBar progressDownload=(ProgressBar)findViewById(R.id.progressDownload);
           progressDownload.setMax(maxProgress);
           progressDownload.setProgress((int)(maxProgress*progress));
           
           // wait a little before refreshing
           m_handler.postDelayed(m_statusChecker, 250); 
        }
    };

    private void setupCloudTab() {
        m_handler = new Handler();
        // Runs once immediately so the status appears without the 250 ms delay; it has to follow
        // the Handler's creation.
        m_statusChecker.run(); 
        
        // sync button pressed
        final Button syncButton = (Button) findViewById( R.id.buttonSync );
        syncButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                Intent i = new Intent( AvatarLauncher.this, CloudService.class );
                startService( i );                
            }
        });
        
        // clean button pressed
        final Button cleanButton = (Button) findViewById( R.id.buttonClean );
        cleanButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                Intent cloudService = new Intent( getApplicationContext(), CloudService.class );
                // The toast appears right after the service is asked to clean, not when the clean
                // has finished.
                cloudService.setAction("ACTION_CLEAN");
                startService( cloudService );
                Toast.makeText(AvatarLauncher.this, "Done.", Toast.LENGTH_SHORT).show();
            }
        });        
    }
    
    private void setupDebugTab() {
        // clean persistent data button
        final Button cleanPersistButton = (Button) findViewById( R.id.buttonCleanPersist );
        cleanPersistButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                File sharedDir = DeviceStorage.getSharedDir(AvatarLauncher.this);
                // Deleting the shared directory is harmless for later launches, because
                // makeCommandLine recreates it with mkdirs.
                IOHelper.deleteRecursively(sharedDir);
            }
        });        
        
        // set record checkbox
        CheckBox recordCheckBox = (CheckBox) findViewById(R.id.checkBoxRecord);
        // Unchecking either box also unchecks the other, while checking one leaves the other
        // alone. setChecked to an unchanged value fires no listener, so the two listeners do not
        // loop.
        recordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mRecordNext = isChecked;               
                if (!isChecked) {
                    ((CheckBox) findViewById(R.id.checkBoxPlayback)).setChecked(false);
                }
            }
        });
        
        // set playback checkbox
        CheckBox playbackCheckBox = (CheckBox) findViewById(R.id.checkBoxPlayback);
        playbackCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mReplayNext = isChecked;
                if (!isChecked) {
                    ((CheckBox) findViewById(R.id.checkBoxRecord)).setChecked(false);
                }
            }
        });
    }

    
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        // The theme is applied before setContentView so the inflated layout uses it.
        setTheme(android.R.style.Theme_Holo_NoActionBar_Fullscreen);

        setContentView( R.layout.activity_launcher );
                        
        TabHost tabs = getTabHost();

        // Tab for Tab1
        TabHost.TabSpec launchTab = tabs.newTabSpec("TAB_TAG_1");
        launchTab.setIndicator("Packages");
        tabs.addTab(launchTab.setContent(R.id.tab1));

        // Tab for Tab2
        TabHost.TabSpec cloudTab = tabs.newTabSpec("TAB_TAG_2");
        cloudTab.setIndicator("Cloud");
        tabs.addTab(cloudTab.setContent(R.id.tab2));
        
        // Tab for Tab3
        TabHost.TabSpec debugTab = tabs.newTabSpec("TAB_TAG_3");
        debugTab.setIndicator("Debug");
        tabs.addTab(debugTab.setContent(R.id.tab3));
        
        // setup tab contents
        setupPackagesTab();
        // setupCloudTab starts the periodic status refresh; onDestroy relies on the Handler it
        // creates.
        setupCloudTab();
        setupDebugTab();
    }

    @Override
    protected void onDestroy() {
        // stop the status refresh, which would otherwise repost itself forever
        m_handler.removeCallbacks(m_statusChecker);
        super.onDestroy();
    }
    
    
    /**
     * For each direct subfolder of baseDir in which Utils.findFile locates "app.lua" within
     * maxDepth, baseDir is added to roots and the folder name to the adapter. The package name is
     * therefore the folder and its root is the parent. The same name under two roots is listed
     * twice, each entry with its own root.
     */
    private void addPackages(String baseDir, ArrayAdapter<String> adapter, List<String> roots, int maxDepth) {
        File packageRoot = new File(baseDir);
        if (packageRoot != null ) {
            File[] files = packageRoot.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory() && (Utils.findFile(file, "app.lua", maxDepth) != null)) {
                        roots.add(baseDir);
                        adapter.add(file.getName());
                    }
                }
            }
        }                            
    }
}

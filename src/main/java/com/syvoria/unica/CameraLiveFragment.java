/*
 * Shows live video from a recorder session in an absolutely positioned area and routes the SDK's
 * stream callbacks to the player views that own each stream. onCreate reads the camera type and
 * registers this fragment as the SDK callback object. It also prepares the resolution table, the
 * audio player, the fisheye lookup and an orientation listener. onCreateView then builds either
 * one full-width player started at once on the current channel, or, for camera type 2, a
 * three-tile grid whose starts go through TaskExecutor and return in onProgress. startLivePlay
 * binds the handle from LivePlay to a player, and onVideoData, onAudioData and the format-head
 * message find their player by that handle. onStop stops every stream, logs out and cleans up the
 * SDK.
 */
package com.syvoria.unica;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.sdk.interfance.EncodeItem;
import com.sdk.interfance.FisheyeInfo;
import com.sdk.interfance.StreamListener;
import com.sdk.interfance.alarm.AvdAlarm;
import com.sdk.interfance.alarm.FaceMatchAlarm;
import com.sdk.interfance.alarm.FaceMatchIpcAlarm;
import com.sdk.interfance.alarm.VfdAlarm;
import com.sdk.interfance.nvrsdk;
import com.sdk.network.AudioPacket;
import com.sdk.network.OrientationListener;
import com.sdk.network.RecorderListener;
import com.sdk.network.TimeFormat;
import com.sdk.network.VideoPlayer;
import com.syvoria.mysentinel.R;
import com.syvoria.util.AudioPlayer;
import com.syvoria.util.Config;
import com.syvoria.util.TaskExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Live view fragment for the cameras.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnManageListener}
 * interface.
 */
public class CameraLiveFragment extends android.support.v4.app.Fragment implements StreamListener, RecorderListener, TaskExecutor.ProgressCallback {

    /**
     * Parent for every player view; children are placed with AbsoluteLayout.LayoutParams(width,
     * height, x, y), and every tile starts at least 260 pixels down.
     */
    private AbsoluteLayout liveArea;
    /**
     * Stays -1 until onCreate reads "curr_camera". The value 2 selects the three-tile grid in
     * setupVideoViews, and 2 and 3 pick their own title text; any other value gets the default
     * title.
     */
    private int cameraType = -1;
    /**
     * Copied from TimeFormat.displayWidth in onCreate; every player width, height and x offset is
     * derived from this one value.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Player for slot 0, which takes channels 0 and 4 and any forced channel; it also receives the
     * orientation matrix, feeds the decode-time label and supplies the channel for PTZ commands.
     */
    private VideoPlayer mainPlayer;
    private VideoPlayer secondPlayer;
    private VideoPlayer thirdPlayer;
    private VideoPlayer fourthPlayer;
    private VideoPlayer fifthPlayer;
    private VideoPlayer sixthPlayer;
    private VideoPlayer seventhPlayer;
    private VideoPlayer eighthPlayer;
    private VideoPlayer ninthPlayer;
    private OnManageListener manageListener;
    private OrientationListener orientationSensor;
    /**
     * Stream handle returned by LivePlay for the main player; -1 means none was opened, and
     * stopAllLive skips StopLivePlay for a -1 handle. liveHandle2 to liveHandle9 follow the same
     * rule for the other players.
     */
    private long liveHandle1 = -1;
    private long liveHandle2 = -1;
    private long liveHandle3 = -1;
    private long liveHandle4 = -1;
    private long liveHandle5 = -1;
    private long liveHandle6 = -1;
    private long liveHandle7 = -1;
    private long liveHandle8 = -1;
    private long liveHandle9 = -1;
    /**
     * Channel numbers that startLivePlay compares against to pick a player: 0 or 4 go to the main
     * player, 1 or 5 to the second, 2 or 6 to the third, and 3 or 7 to the fourth. For example,
     * channel 5 is bound to secondPlayer.
     */
    private int slotIndex0 = 0;
    private int slotIndex1 = 1;
    private int slotIndex2 = 2;
    private int slotIndex3 = 3;
    private int slotIndex4 = 4;
    private int slotIndex5 = 5;
    private int slotIndex6 = 6;
    private int slotIndex7 = 7;
    private int slotIndex8 = 8;
    /**
     * Last channel started on the main player. The main tile restarts on it when tapped, and
     * applySubStreamEncode gets it for main-player frames.
     */
    private int currentChannel = 0;
    private Button firstButton = null;
    private Button secondButton = null;
    private RadioButton firstRadio = null;
    private RadioButton secondRadio = null;
    /**
     * Shared SDK instance from AppController; when it is null, onCreate stops before registering
     * this fragment as its callback.
     */
    private nvrsdk sdk = null;
    private EditText textField1 = null;
    private EditText textField2 = null;
    private EditText textField3 = null;
    private EditText textField4 = null;

    /**
     * Exclusive upper bound for channels in startLivePlay, read from AppController; while it is 0,
     * every start is rejected.
     */
    private int channelCount = 0;
    private int modeOne = 0x01;
    private int modeFour = 0x04;
    // used for ptz
    private Spinner speedSpinner = null;
    private ArrayList<String> speedValues = null;
    private Spinner spinnerB = null;
    private ArrayList<String> spinnerBValues = null;
    private Spinner spinnerC = null;
    private ArrayList<String> spinnerCValues = null;
    /**
     * Session handle used for PTZ and encode calls; ExceptionCallback type 1 replaces it with the
     * handle it reports.
     */
    private int loginId = 0;
    private EditText textField5 = null;
    private EditText textField6 = null;
    private EditText textField7 = null;
    private EditText textField8 = null;
    private long lastStampA = -1;
    private long lastStampB = 0;
    // used for encode
    Spinner streamSpinner = null;
    /**
     * Rebuilt by applySubStreamEncode for channel 0: one entry per main-stream item looked up in
     * resolutionMap, which is null for an unknown flag, followed by "Main Stream".
     */
    private ArrayList<String> resolutionNames = null;
    ArrayAdapter adapter = null;
    /**
     * Encode items for channels 0 to 3 of applySubStreamEncode; while a list is null or empty,
     * that channel's call returns false without touching the device.
     */
    private ArrayList<EncodeItem> mainStreamItems = null;
    private ArrayList<EncodeItem> subStreamItems = null;
    private ArrayList<EncodeItem> thirdStreamItems = null;
    private ArrayList<EncodeItem> fourthStreamItems = null;
    /**
     * Maps single-bit resolution flags to width-by-height text and is filled in onCreate; for
     * example, 0x80 gives "1920x1080".
     */
    private HashMap<Integer, String> resolutionMap = new HashMap<Integer, String>();
    /**
     * Stream index from the latest startLivePlay call, passed unchanged to LivePlay.
     */
    private int streamChannel = 0;
    private AudioPlayer audioPlayer = null;
    private int lastChannel = -1;
    /**
     * While false, playAudio asks the audio player to reset on every packet and clears
     * lastChannel.
     */
    private boolean liveStarted = false;
    private boolean decodeEnabled = false;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment, so
     * SDK callbacks that post here get their toasts and player updates run on that thread.
     */
    private Handler messageHandler = new Handler() {

        // Both are updated on every capture result, success or failure.
        long captureTime;
        int captureCount = 0;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Sent by onResult when a capture succeeds; msg.obj holds the file path, which the
                // toast does not show.
                case 2:
                    captureCount++;
                    captureTime = System.currentTimeMillis();
                    Toast.makeText(getActivity(), "Capture success", Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    captureCount++;
                    captureTime = System.currentTimeMillis();
                    Toast.makeText(getActivity(), "Capture fail", Toast.LENGTH_SHORT).show();
                    break;

                // Sent by ExceptionCallback type 0. Only the first three players are marked, and
                // those three are the only ones rebuildPlayers and the tap handlers create.
                case 6:
                    if (mainPlayer != null) {
                        mainPlayer.setPermissionDenied(true);
                    }
                    if (secondPlayer != null) {
                        secondPlayer.setPermissionDenied(true);
                    }

                    if (thirdPlayer != null) {
                        thirdPlayer.setPermissionDenied(true);
                    }

                    Toast.makeText(getActivity(), "-----device offline--------- ", Toast.LENGTH_SHORT).show();
                    break;
                // Sent by ExceptionCallback type 1 after loginId has been replaced; clears the
                // denied mark on the same three players.
                case 7:
                    if (mainPlayer != null) {
                        mainPlayer.setPermissionDenied(false);
                    }
                    if (secondPlayer != null) {
                        secondPlayer.setPermissionDenied(false);
                    }

                    if (thirdPlayer != null) {
                        thirdPlayer.setPermissionDenied(false);
                    }
                    Toast.makeText(getActivity(), "-----device online--------", Toast.LENGTH_SHORT).show();
                    break;

                case 4:
                    Toast.makeText(getActivity(), "-----StartVoiceComMR,m_lVoiceComHandle = " + msg.obj, Toast.LENGTH_SHORT).show();
                    break;

                case 5:
                    Toast.makeText(getActivity(), "-----StopVoiceCom res=  " + msg.obj, Toast.LENGTH_SHORT).show();
                    break;

                // arg1 carries the channel, which goes to applySubStreamEncode on this handler's
                // thread.
                case 8:
                    int channel = msg.arg1;
                    applySubStreamEncode(channel);
                    break;

                // Sent by onVideoDataFormatHead: arg1 is the encode type and obj is the stream
                // handle boxed as a Long. The players are tried in order, and the first whose
                // handle matches gets the type; the getChannelId calls discard their result.
                case 9:
                    int encodeType = msg.arg1;
                    long lHandle = (long) msg.obj;

                    // first decoder
                    if (mainPlayer != null && mainPlayer.getLiveHandle() == lHandle) {
                        mainPlayer.setPermissionDenied(false);
                        mainPlayer.setEncodeType(lHandle, encodeType);
                        mainPlayer.getChannelId();
                    }
                    // second decoder
                    else if (secondPlayer != null && secondPlayer.getLiveHandle() == lHandle) {
                        secondPlayer.setPermissionDenied(false);
                        secondPlayer.setEncodeType(lHandle, encodeType);
                        secondPlayer.getChannelId();
                    } else if (thirdPlayer != null && thirdPlayer.getLiveHandle() == lHandle) {
                        thirdPlayer.setPermissionDenied(false);
                        thirdPlayer.setEncodeType(lHandle, encodeType);
                        thirdPlayer.getChannelId();
                    } else if (fourthPlayer != null && fourthPlayer.getLiveHandle() == lHandle) {
                        fourthPlayer.setPermissionDenied(false);
                        fourthPlayer.setEncodeType(lHandle, encodeType);
                        fourthPlayer.getChannelId();
                    } else if (fifthPlayer != null && fifthPlayer.getLiveHandle() == lHandle) {
                        fifthPlayer.setPermissionDenied(false);
                        fifthPlayer.setEncodeType(lHandle, encodeType);
                    } else if (sixthPlayer != null && sixthPlayer.getLiveHandle() == lHandle) {
                        sixthPlayer.setPermissionDenied(false);
                        sixthPlayer.setEncodeType(lHandle, encodeType);
                    } else if (seventhPlayer != null && seventhPlayer.getLiveHandle() == lHandle) {
                        seventhPlayer.setPermissionDenied(false);
                        seventhPlayer.setEncodeType(lHandle, encodeType);
                    } else if (eighthPlayer != null && eighthPlayer.getLiveHandle() == lHandle) {
                        eighthPlayer.setPermissionDenied(false);
                        eighthPlayer.setEncodeType(lHandle, encodeType);
                    } else if (ninthPlayer != null && ninthPlayer.getLiveHandle() == lHandle) {
                        ninthPlayer.setPermissionDenied(false);
                        ninthPlayer.setEncodeType(lHandle, encodeType);
                    } else if (msg.arg2++ < 10) {
                        // In the grid LivePlay runs on a pool thread, so the head can come before
                        // setLiveHandle; it is tried again a few times.
                        messageHandler.sendMessageDelayed(Message.obtain(msg), 100);
                    }

                    break;
                case 10:
                    Toast.makeText(getActivity(), "-----GetDVRConfigSubStreamEncodeInfoEx success----encodeinfodata.length = " + msg.arg1 + ",channel = " + msg.arg2, Toast.LENGTH_SHORT).show();
                    break;

                case 11:
                    Toast.makeText(getActivity(), "-----GetDVRConfigSubStreamEncodeInfoEx----encodeinfodata is null ,channel = " + msg.arg1, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    private List<Integer> fisheyeChannels = new ArrayList<Integer>();

    /**
     * Set to the wall-clock time of each video frame in onVideoData.
     */
    long lastVideoTime = System.currentTimeMillis();
    long lastTimestamp = 0;
    long lastTimestampB = 0;
    long firstFrameTime = 0;
    boolean firstFlag = true;
    int retryCount = 0;
    // wait key frame flag
    boolean waitingKeyFrame = true;
    // sub stream encode flags, one per player
    boolean needFisheyeCheck1 = true;
    boolean needFisheyeCheck2 = true;
    boolean needFisheyeCheck3 = true;
    boolean needFisheyeCheck4 = true;

    /**
     * Frames received in the current one-second window of onVideoData; fpsWindowStart stays 0
     * until the first frame opens a window.
     */
    int frameCount;
    long fpsWindowStart = 0;


    /**
     * Label for the main player's decode time; while it is null, refreshHandler updates nothing
     * but still keeps its loop going.
     */
    private TextView decodeTimeView;
    /**
     * Overrides dispatchMessage, so every message, whatever its what, updates the label and posts
     * the next one 200 ms later. Every start of the main slot posts another one; onDestroy removes
     * them all.
     */
    Handler refreshHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            if (decodeTimeView != null) {
                decodeTimeView.setText("decode Time : " + mainPlayer.getDecodeTime());
            }
            // Each message schedules exactly one successor, so two starts of the main slot mean
            // two chains, each posting every 200 ms; only onDestroy ends them.
            refreshHandler.sendEmptyMessageDelayed(1, 200);
        }
    };


    /**
     * Shared listener for PTZ buttons, where each view's tag must be an Integer key for
     * handlePtzKey. A press sends the mapped command and a release sends the stop; returning false
     * leaves the view's own touch handling in place.
     */
    private OnTouchListener ptzTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View arg0, MotionEvent arg1) {
            // The buttons do nothing until the main player reports that it is decoding.
            if (mainPlayer.getDecodeState() == false) {
                return false;
            }
            // A missing or non-Integer tag throws here, during the cast or the unboxing.
            int key = (Integer) arg0.getTag();
            // Only down and up are acted on; move, cancel and other actions send nothing.
            switch (arg1.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    handlePtzKey(key, true);
                    break;
                }

                case MotionEvent.ACTION_UP: {
                    handlePtzKey(key, false);
                    break;
                }

                default: {
                    break;
                }
            }
            return false;
        }
    };

    ArrayList<EncodeItem> encodeItems = null;
    boolean firstRun = true;
    int encodeIndex = 0;

    /**
     * Turns a button key into a call to ptzControl. A release sends command 0 with preset -1. A
     * press maps keys 0x0101 to 0x010E to their command: for example, 0x0103 gives 0x01, 0x0109
     * gives 0x0a and 0x010A gives 0x09. Any other key returns without sending.
     */
    private void handlePtzKey(int key, boolean state) {
        if (state == false) {
            ptzControl(0, -1);
            return;
        }

        int command = -1;
        switch (key) {
            case 0x0101:
                command = 0x03;
                break;
            case 0x0102:
                command = 0x04;
                break;
            case 0x0103:
                command = 0x01;
                break;
            case 0x0104:
                command = 0x02;
                break;
            case 0x0105:
                command = 0x05;
                break;
            case 0x0106:
                command = 0x06;
                break;
            case 0x0107:
                command = 0x07;
                break;
            case 0x0108:
                command = 0x08;
                break;
            case 0x0109:
                command = 0x0a;
                break;
            case 0x010A:
                command = 0x09;
                break;
            case 0x010B:
                command = 0x0b;
                break;
            case 0x010C:
                command = 0x0c;
                break;
            case 0x010D:
                command = 0x0d;
                break;
            case 0x010E:
                command = 0x0e;
                break;
            default:
                return;
        }


        // Preset -1 makes ptzControl send the command through PTZControlOther with the spinner
        // speed.
        ptzControl(command, -1);
    }


    /**
     * Stops everything and lays out a two-by-two grid: main, second and third players, plus a
     * black filler in the fourth position. Each player gets a tap handler that switches it to full
     * size on its own. For example, with screenWidth 1080 each tile is 539 by 360, columns start
     * at x 0 and 541, and rows start at y 260 and 623.
     */
    private void rebuildPlayers() {

        // Streams are stopped while the old players still exist, so their audio, recording and
        // decoding are shut down before the views are dropped.
        stopAllLive();

        liveArea.removeAllViews();
        mainPlayer = null;
        secondPlayer = null;
        thirdPlayer = null;
        fourthPlayer = null;

        mainPlayer = VideoPlayer.create(getContext());
        if (mainPlayer != null) {
            mainPlayer.setCallback(this);
            mainPlayer.setDropState(true);
            mainPlayer.setPrintLog(true);
            mainPlayer.setMediaCodecType(Config.enabled);
            mainPlayer.setLayoutParams(new AbsoluteLayout.LayoutParams(screenWidth / 2 - 1, screenWidth / 3, 0, 260));
            mainPlayer.init("Device Offline", TimeFormat.displayWidth, TimeFormat.displayHeight);
            liveArea.addView(mainPlayer);
            // Tapping the main tile replaces the grid with the main player alone at full width,
            // restarted on currentChannel; tapping that single view rebuilds the grid.
            mainPlayer.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {


                        // Every stream is stopped and every tile removed, not just this one,
                        // because the new single view replaces the whole grid.
                        stopAllLive();

                        liveArea.removeAllViews();
                        mainPlayer = null;
                        secondPlayer = null;
                        thirdPlayer = null;
                        fourthPlayer = null;

                        mainPlayer = VideoPlayer.create(getContext());
                        // CameraLiveFragment.this is required here, because a plain this would be
                        // the touch listener.
                        mainPlayer.setCallback(CameraLiveFragment.this);
                        mainPlayer.setDropState(true);
                        mainPlayer.setPrintLog(true);
                        mainPlayer.setMediaCodecType(Config.enabled);
                        // Full size uses the same formula as setupVideoViews: screenWidth 1080
                        // gives 1080 by 720, since 1080 / 3 = 360, times 2.
                        mainPlayer.setLayoutParams(new AbsoluteLayout.LayoutParams(screenWidth, screenWidth / 3 * 2, 0, 260));
                        mainPlayer.init("Device Offline", TimeFormat.displayWidth, TimeFormat.displayHeight);
                        liveArea.addView(mainPlayer);

                        // This fragment is the callback, and its onProgress passes stream 1 and
                        // currentChannel to startLivePlay without force. currentChannel only
                        // changes in the main branch of startLivePlay, and the forced start passes
                        // currentChannel itself, so it is 0 or 4 and lands on this new main
                        // player.
                        TaskExecutor.getInstance().reportProgress(1, currentChannel, CameraLiveFragment.this);

                        mainPlayer.setOnTouchListener(new OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                // A second tap calls rebuildPlayers, which stops the streams again
                                // and recreates all three tiles.
                                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                                    stopAllLive();
                                    liveArea.removeAllViews();
                                    mainPlayer = null;
                                    rebuildPlayers();
                                }
                                return false;
                            }
                        });
                    }
                    return false;
                }
            });
        }

        secondPlayer = VideoPlayer.create(getContext());
        if (secondPlayer != null) {
            secondPlayer.setCallback(this);
            secondPlayer.setDropState(true);
            // Second column: x = screenWidth / 2 + 1, so with 1080 the tile starts at 541, leaving
            // a 2-pixel gap after the first tile's 539.
            secondPlayer.setLayoutParams(new AbsoluteLayout.LayoutParams(screenWidth / 2 - 1, screenWidth / 3, screenWidth / 2 + 1, 260));

            secondPlayer.init("Device Offline", TimeFormat.displayWidth, TimeFormat.displayHeight);
            liveArea.addView(secondPlayer);
        }

        secondPlayer.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Same swap as on the main tile, but for secondPlayer on channel slotIndex1.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {


                    stopAllLive();

                    liveArea.removeAllViews();
                    mainPlayer = null;
                    secondPlayer = null;
                    thirdPlayer = null;
                    fourthPlayer = null;

                    secondPlayer = VideoPlayer.create(getContext());
                    secondPlayer.setCallback(CameraLiveFragment.this);
                    secondPlayer.setDropState(true);
                    secondPlayer.setPrintLog(true);
                    secondPlayer.setMediaCodecType(Config.enabled);
                    secondPlayer.setLayoutParams(new AbsoluteLayout.LayoutParams(screenWidth, screenWidth / 3 * 2, 0, 260));
                    secondPlayer.init("Device Offline", TimeFormat.displayWidth, TimeFormat.displayHeight);
                    liveArea.addView(secondPlayer);

                    // Channel 1 matches slotIndex1 in startLivePlay, so the stream binds to this
                    // recreated secondPlayer.
                    TaskExecutor.getInstance().reportProgress(1, slotIndex1, CameraLiveFragment.this);

                    secondPlayer.setOnTouchListener(new OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                                stopAllLive();
                                liveArea.removeAllViews();
                                secondPlayer = null;
                                rebuildPlayers();
                            }
                            return false;
                        }
                    });
                }
                return false;
            }
        });

        // top of the second row, just below the first row of players
        int bottomY = screenWidth / 3 + 260 + 3;
        // With screenWidth 1080, the second row starts at 360 + 260 + 3 = 623, a 3-pixel gap below
        // the first row.
        thirdPlayer = VideoPlayer.create(getContext());
        if (thirdPlayer != null) {
            thirdPlayer.setCallback(this);
            thirdPlayer.setDropState(true);
            thirdPlayer.setLayoutParams(new AbsoluteLayout.LayoutParams(screenWidth / 2 - 1, screenWidth / 3, 0, bottomY));

            thirdPlayer.init("Device Offline", TimeFormat.displayWidth, TimeFormat.displayHeight);
            liveArea.addView(thirdPlayer);
        }

        thirdPlayer.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {


                    stopAllLive();

                    liveArea.removeAllViews();
                    mainPlayer = null;
                    secondPlayer = null;
                    thirdPlayer = null;
                    fourthPlayer = null;

                    thirdPlayer = VideoPlayer.create(getContext());
                    thirdPlayer.setCallback(CameraLiveFragment.this);
                    thirdPlayer.setDropState(true);
                    thirdPlayer.setPrintLog(true);
                    thirdPlayer.setMediaCodecType(Config.enabled);
                    thirdPlayer.setLayoutParams(new AbsoluteLayout.LayoutParams(screenWidth, screenWidth / 3 * 2, 0, 260));
                    thirdPlayer.init("Device Offline", TimeFormat.displayWidth, TimeFormat.displayHeight);
                    liveArea.addView(thirdPlayer);

                    // Channel 2 matches slotIndex2 in startLivePlay, so the stream binds to this
                    // thirdPlayer.
                    TaskExecutor.getInstance().reportProgress(1, slotIndex2, CameraLiveFragment.this);

                    thirdPlayer.setOnTouchListener(new OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                                stopAllLive();
                                liveArea.removeAllViews();
                                thirdPlayer = null;
                                rebuildPlayers();
                            }
                            return false;
                        }
                    });
                }
                return false;
            }
        });

        // The fourth grid position gets a plain black layout instead of a player, so no stream is
        // requested for it.
        AbsoluteLayout lastLayout = new AbsoluteLayout(getContext());
        lastLayout.setLayoutParams(new AbsoluteLayout.LayoutParams(screenWidth / 2 - 1, screenWidth / 3, screenWidth / 2 + 1, bottomY));
        lastLayout.setBackgroundColor(0xff000000);
        liveArea.addView(lastLayout);

        // One start per tile: currentChannel for the main player, then channels 1 and 2, each
        // handed to this fragment's onProgress.
        TaskExecutor.getInstance().reportProgress(1, currentChannel, CameraLiveFragment.this);
        TaskExecutor.getInstance().reportProgress(1, slotIndex1, CameraLiveFragment.this);
        TaskExecutor.getInstance().reportProgress(1, slotIndex2, CameraLiveFragment.this);
    }

    /**
     * Runs sdk.supportFishEye on a TaskExecutor thread and keeps the channels whose entry reports
     * fisheye support. The list is cleared only when a non-empty answer arrives, so a null or
     * empty answer leaves the previous channels in place; the list is written from that worker
     * thread.
     */
    private void loadFisheyeChannels(final int lHandle, final int channelCount) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                FisheyeInfo[] fisheyes = sdk.supportFishEye(lHandle, channelCount);
                if (fisheyes != null && fisheyes.length > 0) {
                    fisheyeChannels.clear();
                    int i;
                    FisheyeInfo item;
                    for (i = 0; i < fisheyes.length; i++) {
                        item = fisheyes[i];
                        if (item.supportFisheye) {
                            fisheyeChannels.add(item.channel);
                        }
                    }
                }
            }
        });
    }

    /**
     * Connection events from the SDK are handed to messageHandler. Type 0 posts the offline
     * message 6, and type 1 first stores lHandle as the new loginId and then posts message 7;
     * other types are ignored.
     */
    @Override
    public void ExceptionCallback(final int type, int lHandle, int channel) {
        switch (type) {
            case 0:
                messageHandler.sendEmptyMessage(6);
                break;
            case 1:
                loginId = lHandle;
                messageHandler.sendEmptyMessage(7);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        // liveArea must be found before setupVideoViews, which adds views to it and may start a
        // stream right away.
        View view = inflater.inflate(R.layout.camera_live_fragment, container, false);
        liveArea = (AbsoluteLayout) view.findViewById(R.id.cameraLiveArea);
        TextView title = (TextView) view.findViewById(R.id.cameraLiveTitleInt);
        String text;
        if (this.cameraType == 3) {
            text = "DVR S&A";
        } else if (this.cameraType == 2) {
            text = "NVR Esterni";
        } else {
            text = "IPC Ingresso";
        }
        title.setText(text);
        setupVideoViews();
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                this.manageListener = (OnManageListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnManageListener");
            }
        }
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Saved state wins over getArguments(). The default is 0, and cameraType stays -1 when both are null.
        if (state == null) {
            state = getArguments();
            if (state != null) {
                this.cameraType = state.getInt("curr_camera", 0);
            }
        } else {
            this.cameraType = state.getInt("curr_camera", 0);
        }

        // Screen size comes from TimeFormat rather than from the view, and all later layouts use
        // these stored values.
        screenWidth = TimeFormat.displayWidth;
        screenHeight = TimeFormat.displayHeight;

        // With no SDK instance, every step below is skipped: callback registration, resolution
        // table, audio player, fisheye lookup and orientation listener.
        sdk = AppController.getInstance().getNvrSdk();
        if (sdk == null) {
            return;
        }

        // Hands this fragment to the SDK as its callback object; the StreamListener methods
        // further down are the receiving side.
        sdk.SetCallback(this);
        sdk.SetID(111);

        // Both values are read from AppController before loadFisheyeChannels, which takes them as
        // arguments.
        loginId = AppController.getInstance().getSessionHandle();
        channelCount = AppController.getInstance().getLoginFlagA();

        // Keys are single bits and EncodeItem.resolution is looked up directly, so a value that
        // combines bits, or an unlisted bit, yields a null name.
        resolutionMap.put(0x01, "640x480");
        resolutionMap.put(0x02, "720x480");
        resolutionMap.put(0x04, "720x576");
        resolutionMap.put(0x08, "800x600");
        resolutionMap.put(0x10, "1024x768");
        resolutionMap.put(0x20, "1280x960");
        resolutionMap.put(0x40, "1280x1024");
        resolutionMap.put(0x80, "1920x1080");

        resolutionMap.put(0x100, "320x240");
        resolutionMap.put(0x200, "352x240");
        resolutionMap.put(0x400, "480x240");
        resolutionMap.put(0x800, "704x480");
        resolutionMap.put(0x1000, "704x576");
        resolutionMap.put(0x2000, "960x480");
        resolutionMap.put(0x4000, "960x576");
        resolutionMap.put(0x8000, "960x1080");
        resolutionMap.put(0x10000, "1280x720");

        resolutionMap.put(0x20000, "1600x1200");
        resolutionMap.put(0x40000, "1920x1536");
        resolutionMap.put(0x80000, "2048x1536");
        resolutionMap.put(0x100000, "2304x1296");

        resolutionMap.put(0x200000, "2592x1520");
        resolutionMap.put(0x400000, "2560x1440");
        resolutionMap.put(0x800000, "2592x1944");
        resolutionMap.put(0x1000000, "3840x2160");
        resolutionMap.put(0x2000000, "352x288");


        // used for audio play out
        if (audioPlayer == null) {
            audioPlayer = new AudioPlayer(getContext(), null);
        }

        // check fisheye channels
        loadFisheyeChannels(loginId, channelCount);

        // Receives rotation matrices from the sensor listener and passes them, adjusted, to the
        // main player; an update is dropped while there is no main player or the matrix is null.
        orientationSensor = new OrientationListener(getContext(), new OrientationListener.RotationCallback() {
            @Override
            public void onRotation(float[] R) {
                if (mainPlayer == null || R == null) {
                    return;
                }

                // The current screen orientation decides whether the axes are remapped.
                int ori = CameraLiveFragment.this.getResources().getConfiguration().orientation;

                // reorientate
                if (ori == Configuration.ORIENTATION_LANDSCAPE) {
                    // In landscape the matrix is remapped in place: its X axis follows the device
                    // Y axis and its Y axis follows device minus X, matching the rotated screen.
                    SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, R);
                }

                // negate the first two columns of the rotation matrix
                R[0] = -R[0];
                // Index 9 needs an array of at least ten entries. The indices 0, 4, 8 and 1, 5, 9
                // are the first two columns of the top three rows of a 4 by 4 row-major matrix.
                R[1] = -R[1];
                R[4] = -R[4];
                R[5] = -R[5];
                R[8] = -R[8];
                R[9] = -R[9];

                mainPlayer.setMatrix(R);
            }
        });
    }

    // Play a single audio frame
    public void playAudio(AudioPacket packet) {
        // Any exception from packing or playing is printed and swallowed, so a bad packet never
        // reaches the caller.
        try {
            if (audioPlayer != null) {
                boolean reset = false;
                // Before live start each packet resets the audio player and clears lastChannel.
                if (!liveStarted) {
                    reset = true;
                    lastChannel = -1;
                }
                // reset is true for every packet while liveStarted is false.
                audioPlayer.play(packet.toBytes(), reset);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFrame(boolean isSuccess, long timestamp, int channel) {
    }

    @Override
    public void onResult(boolean isSuccess, final String filePath) {
        if (isSuccess) {
            Message msg = Message.obtain();
            msg.what = 2;
            msg.obj = filePath;
            messageHandler.sendMessage(msg);
        } else {
            Message msg = Message.obtain();
            msg.what = 3;
            msg.obj = filePath;
            messageHandler.sendMessage(msg);
        }
    }

    // start live play of a channel on the matching player
    public boolean startLivePlay(int streamIndex, int channel, boolean forceStart) {
        // Returns true only when LivePlay gave a handle other than -1 and that handle was bound to
        // a player. The channel must lie in 0 to channelCount - 1. forceStart sends any valid
        // channel to the main player; otherwise the slot numbers choose, and a channel with no
        // slot, such as 8, returns false without an SDK call.
        boolean ret = false;
        try {
            if (channel < 0 || channel >= channelCount) {
                return ret;
            }

            // The local loginId shadows the field, so each start reads the session handle fresh
            // from AppController.
            int loginId = AppController.getInstance().getSessionHandle();
            streamChannel = streamIndex;

            // Only this branch updates currentChannel and starts a decode-time refresh chain.
            if (channel == slotIndex0 || channel == slotIndex4 || forceStart == true) {
                currentChannel = channel;
                liveHandle1 = sdk.LivePlay(loginId, channel, streamChannel);
                if (liveHandle1 == -1) {
                    sdk.GetLastError();
                    return ret;
                }

                // setup display data
                mainPlayer.setLiveHandle(liveHandle1);
                // Frames that arrive before setLiveHandle match no player in onVideoData and are
                // dropped, while a format head that early is retried by messageHandler.
                mainPlayer.start3();
                mainPlayer.setChannelID(channel);
                ret = true;
                refreshHandler.sendEmptyMessageDelayed(1, 200);
            } else if (channel == slotIndex1 || channel == slotIndex5) {
                liveHandle2 = sdk.LivePlay(loginId, channel, streamChannel);
                if (liveHandle2 == -1) {
                    sdk.GetLastError();
                    return ret;
                }

                // setup display data
                secondPlayer.setLiveHandle(liveHandle2);
                secondPlayer.start3();
                secondPlayer.setChannelID(channel);
                ret = true;
            } else if (channel == slotIndex2 || channel == slotIndex6) {
                liveHandle3 = sdk.LivePlay(loginId, channel, streamChannel);
                if (liveHandle3 == -1) {
                    sdk.GetLastError();
                    return ret;
                }

                // setup display data
                thirdPlayer.setLiveHandle(liveHandle3);
                thirdPlayer.start3();
                thirdPlayer.setChannelID(channel);
                ret = true;
            } else if (channel == slotIndex3 || channel == slotIndex7) {
                liveHandle4 = sdk.LivePlay(loginId, channel, streamChannel);
                if (liveHandle4 == -1) {
                    sdk.GetLastError();
                    return false;
                }

                // setup display data
                fourthPlayer.setLiveHandle(liveHandle4);
                fourthPlayer.start3();
                fourthPlayer.setChannelID(channel);
                ret = true;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return ret;
    }

    // Stop live play
    public void stopAllLive() {
        // For each of the first six players: audio off, recording stopped and permission marked
        // denied, then StopLivePlay on its handle, then the player is stopped and its view reset.
        // Players seven to nine only have their handles stopped. The handle fields keep their
        // values until the next start overwrites them.
        if (mainPlayer != null) {
            mainPlayer.closeAudio();
            mainPlayer.stopRecord();
            mainPlayer.setPermissionDenied(true);
        }

        // The stream is stopped after the player closes audio and recording and before the player
        // itself stops.
        if (sdk != null && liveHandle1 != -1) {
            sdk.StopLivePlay(liveHandle1);
        }
        if (mainPlayer != null) {
            mainPlayer.stop();
            mainPlayer.resetView();
        }

        if (secondPlayer != null) {
            secondPlayer.closeAudio();
            secondPlayer.stopRecord();
            secondPlayer.setPermissionDenied(true);
        }
        if (sdk != null && liveHandle2 != -1) {
            sdk.StopLivePlay(liveHandle2);
        }

        if (secondPlayer != null) {
            secondPlayer.stop();
            secondPlayer.resetView();
        }

        if (thirdPlayer != null) {
            thirdPlayer.closeAudio();
            thirdPlayer.stopRecord();
            thirdPlayer.setPermissionDenied(true);
        }
        if (sdk != null && liveHandle3 != -1) {
            sdk.StopLivePlay(liveHandle3);
        }
        if (thirdPlayer != null) {
            thirdPlayer.stop();
            thirdPlayer.resetView();
        }

        if (fourthPlayer != null) {
            fourthPlayer.closeAudio();
            fourthPlayer.stopRecord();
            fourthPlayer.setPermissionDenied(true);
        }
        if (sdk != null && liveHandle4 != -1) {
            sdk.StopLivePlay(liveHandle4);
        }

        if (fourthPlayer != null) {
            fourthPlayer.stop();
            fourthPlayer.resetView();
        }

        if (fifthPlayer != null) {
            fifthPlayer.closeAudio();
            fifthPlayer.stopRecord();
            fifthPlayer.setPermissionDenied(true);
        }
        if (sdk != null && liveHandle5 != -1) {
            sdk.StopLivePlay(liveHandle5);
        }

        if (fifthPlayer != null) {
            fifthPlayer.stop();
            fifthPlayer.resetView();
        }

        if (sixthPlayer != null) {
            sixthPlayer.closeAudio();
            sixthPlayer.stopRecord();
            sixthPlayer.setPermissionDenied(true);
        }
        if (sdk != null && liveHandle6 != -1) {
            sdk.StopLivePlay(liveHandle6);
        }

        if (sixthPlayer != null) {
            sixthPlayer.stop();
            sixthPlayer.resetView();
        }

        if (sdk != null && liveHandle7 != -1) {
            sdk.StopLivePlay(liveHandle7);
        }

        if (sdk != null && liveHandle8 != -1) {
            sdk.StopLivePlay(liveHandle8);
        }

        if (sdk != null && liveHandle9 != -1) {
            sdk.StopLivePlay(liveHandle9);
        }
    }

    /**
     * Builds the starting layout. For any cameraType other than 2, it creates one full-width
     * player at y 260, started at once with stream 1 on currentChannel; for 2, it creates the
     * three-tile grid from rebuildPlayers.
     */
    public void setupVideoViews() {
        // 70 pixels is used when the theme does not resolve actionBarSize.
        int actionBarHeight = 70;
        TypedValue tv = new TypedValue();
        if (this.getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, this.getResources().getDisplayMetrics());
        }

        int halfHeight = (screenHeight - actionBarHeight) / 2;
        int thirdWidth = screenWidth / 3;


        if (cameraType != 2) {
            mainPlayer = VideoPlayer.create(getContext());
            if (mainPlayer != null) {
                mainPlayer.setCallback(this);
                mainPlayer.setDropState(true);
                mainPlayer.setMediaCodecType(Config.enabled);
                // Width screenWidth and height two thirds of it, for example 1080 by 720.
                mainPlayer.setLayoutParams(new AbsoluteLayout.LayoutParams(screenWidth, screenWidth / 3 * 2, 0, 260));
                mainPlayer.init("Device Offline", TimeFormat.displayWidth, TimeFormat.displayHeight);
                liveArea.addView(mainPlayer);

            }
            // Forced start on the calling thread, so it binds to mainPlayer whatever
            // currentChannel is. It still returns false without a call when currentChannel is
            // outside channelCount, for example when channelCount is 0.
            startLivePlay(1, currentChannel, true);
        }else {
            rebuildPlayers();
        }
    }

    // common live request
    @Override
    public void onProgress(int streamIndex, int channel) {
        // Requests that return through TaskExecutor start without force, so the channel's slot
        // picks the player; the boolean result is dropped.
        startLivePlay(streamIndex, channel, false);
    }

    /**
     * A callback interface that all activities containing this fragment must
     * implement.
     */
    public interface OnManageListener {
    }

    // ptz control
    public void ptzControl(int command, int preset) {
        // Sends a PTZ command for the main tile's channel using the login session, or liveHandle1
        // for cruise commands.
        if (sdk == null) {
            return;
        }

        // The channel comes from the main player only; -1 or below sends nothing.
        int channel = mainPlayer.getChannelId();
        if (channel <= -1) { // do not operate

        } else {
            int speed = 0x04;
            // Speed falls back to 4 when the selected position lies outside speedValues, including
            // no selection; a selected entry must parse as an integer.
            if (speedSpinner.getSelectedItemPosition() < 0 || speedSpinner.getSelectedItemPosition() >= speedValues.size()) {
                speed = 0x04;
            } else {
                speed = Integer.valueOf(speedValues.get(speedSpinner.getSelectedItemPosition()));
            }
            // A preset of -1 or lower sends the command through PTZControlOther with the speed.
            // Otherwise only 0x10, a preset call on the login session, and 0x16 or 0x17, cruise on
            // liveHandle1, send anything; other commands with a preset are ignored.
            if (preset <= -1) {
                sdk.PTZControlOther(loginId, channel, command, speed);
            } else {
                if (command == 0x10) {
                    sdk.PTZPresetOther(loginId, channel, 0x10, preset);
                } else if (command == 0x16 || command == 0x17) {
                    if (command == 0x16) {
                        sdk.PTZCruise(liveHandle1, 0x16, preset);
                    } else {
                        sdk.PTZCruise(liveHandle1, 0x17, preset);
                    }
                }
            }
        }
    }


    /**
     * Edits the first encode item of the list for channel 0 to 3 and writes it with
     * SetDVRConfigSubStreamEncodeInfo. Returns true once that call completes without an exception,
     * whatever its boolean result, and false for an empty list, any caught exception or another
     * channel. It is called from messageHandler case 8 and from onVideoData for each of the first
     * four players.
     */
    public boolean applySubStreamEncode(int channel) {

        if (channel == 0) {
            if (mainStreamItems == null || mainStreamItems.size() <= 0) {
                return false;
            }

            resolutionNames.clear();
            for (int i = 0; i < mainStreamItems.size(); i++) {
                EncodeItem item = mainStreamItems.get(i);
                String name = resolutionMap.get(item.resolution);
                resolutionNames.add(name);
            }


            // For channel 0 the label list ends with this extra entry, after one name per item.
            resolutionNames.add("Main Stream");

            try {
                // modify first encode item
                EncodeItem encodeitem1 = mainStreamItems.get(0);
                // Channel 0 pins both bitrate bounds to 512; the other channels change only
                // minBitrate.
                encodeitem1.minBitrate = 512;
                encodeitem1.maxBitrate = 512;

                // save
                int channelTemp = channel;
                // The item is serialised after the edit, so the device receives the new values,
                // and the Java object stays modified as well.
                boolean res = sdk.SetDVRConfigSubStreamEncodeInfo(loginId, channelTemp, encodeitem1.serialize());

                // The log and toast show the channel one-based, so channel 0 reads as 1.
                Log.d("LiveView", "----1------SetDVRConfigSubStreamEncodeInfo res = " + res + ",channel = " + (channelTemp + 1) + ",encodeitem1.minBitrate = " + encodeitem1.minBitrate);
                Toast.makeText(getContext(), "----1------SetDVRConfigSubStreamEncodeInfo res = " + res + ",channel = " + (channelTemp + 1) + ",encodeitem1.minBitrate = " + encodeitem1.minBitrate, Toast.LENGTH_SHORT).show();

                // Resets the stream spinner to its first entry after the save.
                streamSpinner.setSelection(0);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        } else if (channel == 1) {
            if (subStreamItems == null || subStreamItems.size() <= 0) {
                return false;
            }

            for (int i = 0; i < subStreamItems.size(); i++) {
                EncodeItem item = subStreamItems.get(i);
                String name = resolutionMap.get(item.resolution);
            }

            try {
                // modify first encode item
                EncodeItem encodeitem1 = subStreamItems.get(0);
                // 8 - 5 is index 3, the fourth bitrateRange entry; an array shorter than four
                // throws, and the catch turns that into false.
                encodeitem1.minBitrate = encodeitem1.bitrateRange[8 - 5];

                // save
                int channelTemp = channel;
                boolean res = sdk.SetDVRConfigSubStreamEncodeInfo(loginId, channelTemp, encodeitem1.serialize());

                Log.d("LiveView", "----1------SetDVRConfigSubStreamEncodeInfo res = " + res + ",channel = " + (channelTemp + 1) + ",encodeitem1.minBitrate = " + encodeitem1.minBitrate);
                Toast.makeText(getContext(), "----1------SetDVRConfigSubStreamEncodeInfo res = " + res + ",channel = " + (channelTemp + 1) + ",encodeitem1.minBitrate = " + encodeitem1.minBitrate, Toast.LENGTH_SHORT).show();


                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        } else if (channel == 2) {
            if (thirdStreamItems == null || thirdStreamItems.size() <= 0) {
                return false;
            }

            for (int i = 0; i < thirdStreamItems.size(); i++) {
                EncodeItem item = thirdStreamItems.get(i);
                String name = resolutionMap.get(item.resolution);
            }

            try {
                // modify first encode item
                EncodeItem encodeitem1 = thirdStreamItems.get(0);
                encodeitem1.minBitrate = encodeitem1.bitrateRange[8 - 5];

                // save
                int channelTemp = channel;
                boolean res = sdk.SetDVRConfigSubStreamEncodeInfo(loginId, channelTemp, encodeitem1.serialize());

                Log.d("LiveView", "----1------SetDVRConfigSubStreamEncodeInfo res = " + res + ",channel = " + (channelTemp + 1) + ",encodeitem1.minBitrate = " + encodeitem1.minBitrate);
                Toast.makeText(getContext(), "----1------SetDVRConfigSubStreamEncodeInfo res = " + res + ",channel = " + (channelTemp + 1) + ",encodeitem1.minBitrate = " + encodeitem1.minBitrate, Toast.LENGTH_SHORT).show();


                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        } else if (channel == 3) {
            if (fourthStreamItems == null || fourthStreamItems.size() <= 0) {
                return false;
            }

            for (int i = 0; i < fourthStreamItems.size(); i++) {
                EncodeItem item = fourthStreamItems.get(i);
                String name = resolutionMap.get(item.resolution);
            }

            try {
                // modify first encode item
                EncodeItem encodeitem1 = fourthStreamItems.get(0);
                encodeitem1.minBitrate = encodeitem1.bitrateRange[8 - 5];

                // save
                int channelTemp = channel;
                boolean res = sdk.SetDVRConfigSubStreamEncodeInfo(loginId, channelTemp, encodeitem1.serialize());

                Log.d("LiveView", "----1------SetDVRConfigSubStreamEncodeInfo res = " + res + ",channel = " + (channelTemp + 1) + ",encodeitem1.minBitrate = " + encodeitem1.minBitrate);
                Toast.makeText(getContext(), "----1------SetDVRConfigSubStreamEncodeInfo res = " + res + ",channel = " + (channelTemp + 1) + ",encodeitem1.minBitrate = " + encodeitem1.minBitrate, Toast.LENGTH_SHORT).show();


                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }


        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putInt("curr_camera", cameraType);
    }

    // ============================Media Callback Start==========================================
    @Override
    public void onFinished() {

    }

    @Override
    public void onAlarmTypeAVD(AvdAlarm avdAlarm) {

    }

    @Override
    public void onAlarmTypeFaceMatch(FaceMatchAlarm faceMatchAlarm) {

    }

    @Override
    public void onAlarmTypeFaceMatchForIPC(FaceMatchIpcAlarm faceMatchIpcAlarm) {

    }

    @Override
    public void onAlarmTypeVFD(VfdAlarm vfdAlarm) {

    }

    @Override
    public void onAudioData(long lHandle, int channel, byte[] audioframe, int audioFrameLength, long timestamp, int sampleRate, int bitWidth, int audioChannels, int encodeType) {
        // Copies exactly audioFrameLength bytes into the packet's own array so it no longer
        // depends on the caller's buffer. Audio reaches only the first two players, by matching
        // handle; data for any other handle is dropped.
        AudioPacket packet = new AudioPacket();
        packet.type = channel;
        packet.data = new byte[audioFrameLength];
        System.arraycopy(audioframe, 0, packet.data, 0, audioFrameLength);
        packet.dataLength = audioFrameLength;
        packet.timestamp = timestamp;
        // Bit width, channel count, sample rate and encode type travel in the bitrate, flags,
        // duration and index fields.
        packet.bitrate = bitWidth;
        packet.flags = audioChannels;
        packet.duration = sampleRate;
        packet.index = encodeType;
        if (mainPlayer != null && mainPlayer.getLiveHandle() == lHandle) {
            mainPlayer.decodePacket(packet);
        } else if (secondPlayer != null && secondPlayer.getLiveHandle() == lHandle) {
            secondPlayer.decodePacket(packet);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onPlaybackEnd() {

    }

    @Override
    public void onTalkData(int channel, int length, byte[] data) {

    }

    /**
     * Receives a video frame and hands it to the player owning the stream handle.
     */
    @Override
    public void onVideoData(long lHandle, int channel, byte[] videoData, int videoFrameLength, long timestamp
            , boolean keyFrameFlag, int videoWidth, int videoHeight, int frameRate
            , int frameType, int encodeType) {
        // frames counted per one-second window
        if (0 == fpsWindowStart) {
            // Example: the first frame at time t opens the window, and frames before t + 1000 ms
            // raise frameCount. The first frame at or after t + 1000 sets the count to 0 without
            // counting itself and opens a new window.
            fpsWindowStart = System.currentTimeMillis();
        }

        if (System.currentTimeMillis() - fpsWindowStart < 1000) {
            frameCount++;
        } else {
            frameCount = 0;
            fpsWindowStart = System.currentTimeMillis();
        }

        long currVideoTime = System.currentTimeMillis();
        // Records the arrival time of the latest frame.
        lastVideoTime = currVideoTime;
        AudioPacket packet = new AudioPacket();
        packet.data = new byte[videoFrameLength];
        System.arraycopy(videoData, 0, packet.data, 0, videoFrameLength);
        // Integer division by 1000, so 1,234,567 becomes 1234.
        packet.timestamp = timestamp / 1000;
        packet.dataLength = videoFrameLength;

        packet.keyFrame = keyFrameFlag;
        packet.type = channel;
        // Video fields reuse AudioPacket slots: width in frameType, height in size, frame rate in
        // channels and the SDK frame type in index.
        packet.frameType = videoWidth;
        packet.size = videoHeight;
        packet.channels = frameRate;
        packet.index = frameType;

        // The UI thread may null and recreate the first four players, so each is read once.
        VideoPlayer main = mainPlayer, second = secondPlayer, third = thirdPlayer, fourth = fourthPlayer;
        // first video player
        if (main != null && main.getLiveHandle() == lHandle) {
            main.pushFrame(packet);

            // While applySubStreamEncode returns true, the flag stays true and the call repeats on
            // this player's next frame; its first false return stops the calls for this player
            // until the flag is set again.
            if (needFisheyeCheck1 == true) {
                needFisheyeCheck1 = applySubStreamEncode(currentChannel);
            }
        } else if (second != null && second.getLiveHandle() == lHandle) {
            second.pushFrame(packet);

            if (needFisheyeCheck2 == true) {
                needFisheyeCheck2 = applySubStreamEncode(slotIndex1);
            }
        } else if (third != null && third.getLiveHandle() == lHandle) {
            third.pushFrame(packet);

            if (needFisheyeCheck3 == true) {
                needFisheyeCheck3 = applySubStreamEncode(slotIndex2);
            }
        } else if (fourth != null && fourth.getLiveHandle() == lHandle) {
            fourth.pushFrame(packet);

            if (needFisheyeCheck4 == true) {
                needFisheyeCheck4 = applySubStreamEncode(slotIndex3);
            }
        } else if (fifthPlayer != null && fifthPlayer.getLiveHandle() == lHandle) {
            // Players five to nine receive frames but no encode change.
            fifthPlayer.pushFrame(packet);
        } else if (sixthPlayer != null && sixthPlayer.getLiveHandle() == lHandle) {
            sixthPlayer.pushFrame(packet);
        } else if (seventhPlayer != null && seventhPlayer.getLiveHandle() == lHandle) {
            seventhPlayer.pushFrame(packet);
        } else if (eighthPlayer != null && eighthPlayer.getLiveHandle() == lHandle) {
            eighthPlayer.pushFrame(packet);
        } else if (ninthPlayer != null && ninthPlayer.getLiveHandle() == lHandle) {
            ninthPlayer.pushFrame(packet);
        }
    }

    @Override
    public void onVideoDataFormatHead(long lHandle, final int encodeType) {
        System.currentTimeMillis();
        // Posts the head as message 9, so player matching and setEncodeType run on
        // messageHandler's thread; the handle is boxed into obj and arg2 starts at 0 for the retry
        // count.
        Message msg = messageHandler.obtainMessage();
        msg.what = 9;
        msg.arg1 = encodeType;
        msg.obj = lHandle;
        messageHandler.sendMessage(msg);
    }
    // ============================Media Callback End=============================================


    @Override
    public void onResume() {
        super.onResume();
        // Marks this screen as current for code reading ConnectionTaskFragment.
        ConnectionTaskFragment.currentListType = AppEnums.Screen.CAMERA_LIVE;
    }

    @Override
    public void onDestroy() {
        // Removing every pending message ends all decode-time refresh chains, which would
        // otherwise keep posting after the view is gone.
        refreshHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onStop() {
        // Stops every stream and disables touch on the main player before logging out through
        // AppController and cleaning up the SDK. onResume restarts nothing, so live video returns
        // only when the view is created again.
        super.onStop();

        stopAllLive();
        if (mainPlayer != null) {
            mainPlayer.disableTouch();
        }

        AppController.getInstance().logoutAll();

        if (sdk != null) {
            sdk.Cleanup();
        }
    }
}

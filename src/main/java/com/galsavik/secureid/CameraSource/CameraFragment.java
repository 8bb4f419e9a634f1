/*
 * Front-camera video recorder fragment: surfaceCreated opens the camera and starts its preview,
 * the record button toggles a MediaRecorder that borrows that camera, and surfaceDestroyed
 * releases both. camera, recorder and holder are shared between the surface callbacks and the
 * button; recorder being null means no recording is running, and the surface must exist, so the
 * camera is open, before the button is pressed. Stopping stores the file path for the next step
 * and closes the host activity.
 */
package com.galsavik.secureid.CameraSource;

import android.app.Fragment;
import android.content.Context;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.galsavik.secureid.R;
import com.galsavik.secureid.api.ApiHelper;

import java.io.File;
import java.io.IOException;

/**
 * Video capture of the upload onboarding, placed in ActivityVideoCapture's container. The front
 * camera previews in surfaceView; the button starts a recording and, pressed again, stops it. The
 * clip is kept in the app's private "imageDir" folder, its path in ApiHelper.pendingRequestData
 * (Onboarding_Create_6DigitPin deletes that file once its request is answered), and the host
 * screen then closes.
 */
public class CameraFragment extends Fragment implements SurfaceHolder.Callback {
    private static final String ARG_HEIGHT_BUCKET = "heightBucket";

    private Camera camera;
    private MediaRecorder recorder;
    private SurfaceHolder holder;
    private File videoFile;

    /** heightBucket is "2206", "2210" or "less", from the screen height in pixels. */
    public static CameraFragment newInstance(String heightBucket) {
        CameraFragment fragment = new CameraFragment();
        Bundle args = new Bundle();
        args.putString(ARG_HEIGHT_BUCKET, heightBucket);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_capture, container, false);
        SurfaceView preview = view.findViewById(R.id.surfaceView);
        // Screens of 2206 px and more show the portrait 3:4 camera frame at full width; on shorter
        // ones the preview fills the container.
        if (!"less".equals(getArguments().getString(ARG_HEIGHT_BUCKET))) {
            // Example: a 1080 px wide screen gets a 1440 px high preview (1080 × 4 / 3).
            preview.getLayoutParams().height = getResources().getDisplayMetrics().widthPixels * 4 / 3;
        }
        holder = preview.getHolder();
        holder.addCallback(this);
        final Button recordButton = view.findViewById(R.id.btn_record);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // recorder doubles as the recording flag: null means idle, so the first press
                // starts and the next one stops.
                if (recorder == null) {
                    startRecording();
                    // Only starting changes the label; stopping closes the screen, so the label is
                    // never reset.
                    recordButton.setText("Stop");
                } else {
                    stopRecording();
                }
            }
        });
        return view;
    }

    private void startRecording() {
        // The file name is fixed, so each new recording overwrites the previous clip.
        videoFile = new File(getActivity().getDir("imageDir", Context.MODE_PRIVATE), "video.mp4");
        // Unlocked so MediaRecorder can take the camera; stopRecording locks it again after the
        // recorder is released.
        camera.unlock();
        recorder = new MediaRecorder();
        recorder.setCamera(camera);
        recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        // The 270-degree hint goes into the file's metadata for players; the live preview is
        // rotated separately by setDisplayOrientation(90).
        recorder.setOrientationHint(270);
        recorder.setOutputFile(videoFile.getAbsolutePath());
        // MediaRecorder needs this order (source, output format, encoder and output file, then
        // prepare and start); reordering the calls throws IllegalStateException.
        recorder.setPreviewDisplay(holder.getSurface());
        try {
            recorder.prepare();
            recorder.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void stopRecording() {
        recorder.stop();
        recorder.release();
        recorder = null;
        camera.lock();
        // The path is handed on only after the recorder has stopped and the file is complete.
        ApiHelper.pendingRequestData = videoFile.getAbsolutePath();
        getActivity().finish();
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        int cameraId = 0;
        // Keeps the last front-facing camera found; with no front camera, camera 0 is opened.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = i;
            }
        }
        camera = Camera.open(cameraId);
        camera.setDisplayOrientation(90);
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    /** Leaving the screen mid-recording drops the clip. */
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Released without stop, so no path reaches pendingRequestData.
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        // Releasing here lets surfaceCreated open the camera again when the surface comes back.
        camera.release();
        camera = null;
    }
}

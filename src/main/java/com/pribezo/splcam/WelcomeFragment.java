/*
 * Walks a first-run user through a fixed run of screens inside one ConstraintLayout: a license
 * agreement, a welcome message, then microphone, camera, storage and location permission steps, an
 * optional ad-consent form, and a final screen. Each step rewrites the same title, message and
 * progress views and rebinds the continue button's click listener to the next step, so the flow's
 * position lives in fields and listeners rather than in separate views. Permission answers return
 * through onRequestPermissionsResult, which calls the next ask method by request code. Ad-consent
 * status is fetched asynchronously from onCreate and decides whether the flow has four or five
 * steps. The host activity learns the outcome through the nested listener interface.
 */
package com.pribezo.splcam;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.transition.AutoTransition;
import androidx.transition.Transition;
import androidx.transition.TransitionListenerAdapter;
import androidx.transition.TransitionManager;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Holds the whole first-run flow; attaching fails unless the host implements
 * onWelcomeFragmentInteractionListener.
 */
public class WelcomeFragment extends Fragment {


    /**
     * Request codes let onRequestPermissionsResult tell which step answered; each code leads to
     * the step that follows it.
     */
    private static final int REQUEST_AUDIO_PERMISSION = 111;
    private static final int REQUEST_VIDEO_PERMISSION = 222;
    private static final int REQUEST_STORAGE_WRITE_PERMISSION = 333;
    private static final int REQUEST_LOCATION_PERMISSION = 444;

    /**
     * Bundle key that carries the accepted flag across recreation; the saved value takes
     * precedence over the stored preference in onCreateView.
     */
    private static final String KEY_EULA_ACCEPTED = "key_eula_accepted";

    private Button mContinueButton;
    private Button mCalibrateButton;
    private TextView mTitleView;
    private TextView mMessageView;
    private TextView mProgressView;
    private TextView privacy_popup_dialog_agree;
    private TextView privacy_popup_dialog_disagree;
    private ConstraintLayout mLayout;
    private LinearLayout mAgreementButtons;

    /**
     * Reused for every layout change; each use first clones the constraints from the
     * fragment_welcome resource, so changes never pile up on one another.
     */
    private ConstraintSet mConstraintSet;

    /**
     * Set true by either consent-info callback, success or failure; until then the continue button
     * on the welcome message stays disabled.
     */
    private boolean mAdConsentChecked;
    /**
     * True only when the consent lookup reports the request in the EEA or unknown and the status
     * is UNKNOWN; it adds the fifth step and switches every progress label from "n / 4" to "n /
     * 5".
     */
    private boolean mAskAdConsent;
    private boolean mEulaAccepted;
    private boolean mIsEea;
    /**
     * Marks that the layout has been reset to the plain resource constraints; the later ask
     * methods check it so the reset is skipped once this is set.
     */
    private boolean mWelcomeLayoutFinished;

    /**
     * Stays null until the ad-consent step builds the form; onResume uses that to know whether the
     * form's callbacks now own the button state.
     */
    private ConsentForm mConsentForm;
    private onWelcomeFragmentInteractionListener mListener;

    public WelcomeFragment() {
        // Required public no-argument constructor
        mAdConsentChecked = false;
        mAskAdConsent = false;
        mConstraintSet = new ConstraintSet();
        mEulaAccepted = false;
        mIsEea = false;
        mWelcomeLayoutFinished = false;
    }

    static WelcomeFragment newInstance() {
        WelcomeFragment fragment = new WelcomeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getContext();
        if (context != null) {
            // Acceptance is stored as an int under the key named by the eula_version string; any
            // value of 1 or more counts as accepted, and a missing key reads as 0, so a fresh
            // install shows the agreement.
            SharedPreferences settings = context.getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE);
            mEulaAccepted = settings.getInt(getString(R.string.eula_version), 0) >= 1;
        }
        // Starts the asynchronous consent lookup before any view exists; its answer only arrives
        // through the listener set up in checkAdConsent.
        checkAdConsent();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mLayout = (ConstraintLayout) inflater.inflate(R.layout.fragment_welcome, container, false);
        mContinueButton = mLayout.findViewById(R.id.welcome_continue_button);
        mCalibrateButton = mLayout.findViewById(R.id.welcome_calibration_button);
        mTitleView = mLayout.findViewById(R.id.welcome_title);
        mMessageView = mLayout.findViewById(R.id.welcome_message_view);
        mProgressView = mLayout.findViewById(R.id.welcome_progress_view);
        mAgreementButtons = mLayout.findViewById(R.id.ln1);
        privacy_popup_dialog_agree = mLayout.findViewById(R.id.privacy_popup_dialog_agree);
        privacy_popup_dialog_disagree = mLayout.findViewById(R.id.privacy_popup_dialog_disagree);
        // A saved flag overrides the preference read in onCreate, for example when the fragment is
        // recreated after rotation.
        if (savedInstanceState != null) {
            mEulaAccepted = savedInstanceState.getBoolean(KEY_EULA_ACCEPTED, false);
        }
        // Disabled first so the welcome path keeps the button greyed until the consent lookup
        // answers; showEULA re-enables it afterwards.
        setContinueButtonEnabled(false);
        if (mEulaAccepted) {
            showWelcomeMessage();
        } else {
            showEULA();
        }
        return mLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // While the agreement is on screen, the button is left alone. It is enabled there but
        // invisible. Once the consent form is built, it is the form's callbacks that enable it.
        if(mEulaAccepted && mConsentForm == null) {
            setContinueButtonEnabled(mAdConsentChecked);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context is kept as the listener so the final screen can call it without checks; any
        // other host throws here.
        if (context instanceof onWelcomeFragmentInteractionListener){
            mListener = (onWelcomeFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + "must implement onWelcomeFragmentInteractionListener");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the accepted flag is saved, not the current permission step, so a recreated view
        // starts again at the welcome message or the agreement.
        outState.putBoolean(KEY_EULA_ACCEPTED, mEulaAccepted);
    }

    private void showEULA() {
        // Show End User License Agreement
        SpannableString eulaText;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            eulaText = new SpannableString("我们依据最新的法律，为了更好的为您提供服务，请仔细阅读我们的《隐私政策》和《用户协议》，未经您同意，我们不会从第三方处获取、共享或向其提供您的信息。\n\n" +
                    "1、为了向你提供更好的服务，我们可能会申请系统设备权限收集国际移动设备识别码，用于识别设备。\n\n" +
                    "2、我们可能会申请位置权限，收集粗略的位置信息，用于提供更适合的广告服务。\n\n" +
                    "3、以上权限均不会默认或者强制开启，你有权拒绝开启，拒绝不会影响APP的基本功能。\n\n" +
                    "-----------------------------\n\n" +
                    "点击同意即表示您已阅读完毕并接受我们的服务。");
        }else {
            eulaText = new SpannableString("我们依据最新的法律，为了更好的为您提供服务，请仔细阅读我们的《隐私政策》和《用户协议》，未经您同意，我们不会从第三方处获取、共享或向其提供您的信息。\n\n" +
                    "1、为了向你提供更好的服务，我们可能会申请系统设备权限收集国际移动设备识别码，用于识别设备。\n\n" +
                    "2、我们可能会申请位置权限，收集粗略的位置信息，用于提供更适合的广告服务。\n\n" +
                    "3、以上权限均不会默认或者强制开启，你有权拒绝开启，拒绝不会影响APP的基本功能。\n\n" +
                    "-----------------------------\n\n" +
                    "点击同意即表示您已阅读完毕并接受我们的服务。");
        }

        //隐私条例
        ClickableSpan privacyPolicySpan = new ClickableSpan() {
            //设置点击事件
            @Override
            public void onClick(@NonNull View widget) {
                // Opens Wwwww with the page address and a title passed as the EXTRA_URL and
                // EXTRA_TITLE extras; the app name is appended as a query parameter.
                String url = "http://policy.example/game/ysxy/yszc.html?appname="+getContext().getString(R.string.app_name)+"&company=Example Studio";
                Bundle bundle = new Bundle();
                bundle.putString("EXTRA_URL", url);
                bundle.putString("EXTRA_TITLE", "隐私政策");

                Intent intent = new Intent();
                intent.putExtras(bundle);
                intent.setClass(getContext(),Wwwww.class);
                getContext().startActivity(intent);
            }
            //设置属性
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                // Draws the clickable range red and underlined instead of in the theme's default
                // link style.
                ds.setColor(Color.RED);
                //下划线
                ds.setUnderlineText(true);
            }
        };
        // The span bounds are fixed character offsets into eulaText, so editing the text before
        // them moves the clickable region.
        eulaText.setSpan(privacyPolicySpan, 31, 35, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        //用户协议
        ClickableSpan userAgreementSpan = new ClickableSpan() {
            //设置点击事件
            @Override
            public void onClick(@NonNull View widget) {
                // Same launch as the other span, with a different page address and title.
                String url = "http://policy.example/game/ysxy/yhxy.html?appname="+getContext().getString(R.string.app_name)+"&company=Example Studio";
                Bundle bundle = new Bundle();
                bundle.putString("EXTRA_URL", url);
                bundle.putString("EXTRA_TITLE", "用户协议");

                Intent intent = new Intent();
                intent.putExtras(bundle);
                intent.setClass(getContext(),Wwwww.class);
                getContext().startActivity(intent);
            }
            //设置属性
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.RED);
                //下划线
                ds.setUnderlineText(true);
            }
        };
        // Second clickable range, attached to the same text with its own fixed offsets.
        eulaText.setSpan(userAgreementSpan, 38, 42, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

       mMessageView.setText(eulaText);
       // LinkMovementMethod is what routes taps on the text to the ClickableSpan onClick handlers;
       // without it the spans are only drawn.
       mMessageView.setMovementMethod(LinkMovementMethod.getInstance());
        mTitleView.setText(R.string.welcome_eula_title);
        setContinueButtonEnabled(true);
        // During the agreement, the agree/disagree pair in mAgreementButtons drives the flow, so the
        // continue button is hidden rather than used.
        mContinueButton.setVisibility(View.INVISIBLE);
        mAgreementButtons.setVisibility(View.VISIBLE);
        privacy_popup_dialog_agree.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Set EULA as accepted
                Context context = getContext();
                if (context != null) {
                    // Writes 1 under the eula_version key so onCreate treats the agreement as
                    // accepted on the next launch; apply saves asynchronously.
                    context
                            .getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE)
                            .edit()
                            .putInt(getString(R.string.eula_version), 1)
                            .apply();
                }
                // Set even when no context was available to persist it, so this session continues
                // and onSaveInstanceState still carries it.
                mEulaAccepted = true;
                // Proceed to welcome message
                showWelcomeMessage();
            }
        });

        privacy_popup_dialog_disagree.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Declining ends the whole process at once rather than just closing this screen.
                System.exit(0);
            }
        });
    }

    private void showWelcomeMessage() {
        // Hides the agree/disagree pair; every later step keeps it hidden.
        mAgreementButtons.setVisibility(View.INVISIBLE);
        mConstraintSet.clone(getContext(), R.layout.fragment_welcome);
        // Pulls the title's bottom against the calibration button's top with no top margin,
        // changing only the cloned copy before it is applied.
        mConstraintSet.connect(R.id.welcome_title, ConstraintSet.BOTTOM, R.id.welcome_calibration_button, ConstraintSet.TOP, 0);
        mConstraintSet.setMargin(R.id.welcome_title, ConstraintSet.TOP, 0);
        mConstraintSet.applyTo(mLayout);
        mTitleView.setText(R.string.welcome_title);
        mMessageView.setText(R.string.welcome_first_message);
        // Grey until checkAdConsent has answered, since the step count depends on that answer; the
        // consent callbacks enable it when they arrive.
        setContinueButtonEnabled(mAdConsentChecked);
        mContinueButton.setText(R.string.continue_button);
        mContinueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Enters the permission chain, where each step checks its own permission and skips
                // straight to the next when it is already granted.
                askMicrophonePermission();
            }
        });
    }

    private void askMicrophonePermission() {
        mAgreementButtons.setVisibility(View.INVISIBLE);
        // Start with microphone permission
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            askCameraPermission();
            return;
        }
        // First entry animates the layout from the welcome arrangement back to the resource
        // constraints over 400 ms; title, message and listener are only swapped in onTransitionEnd
        // so they do not change mid-animation.
        if (!mWelcomeLayoutFinished) {
            mConstraintSet.clone(getContext(), R.layout.fragment_welcome);
            AutoTransition transition = new AutoTransition();
            transition.setDuration(400);
            transition.addListener(new TransitionListenerAdapter() {
                @Override
                public void onTransitionEnd(@NonNull Transition transition) {
                    super.onTransitionEnd(transition);
                    mWelcomeLayoutFinished = true;
                    // With the ad step the flow has five steps, otherwise four, so this shows "1 /
                    // 5" or "1 / 4".
                    mProgressView.setText(mAskAdConsent ? "1 / 5" : "1 / 4");
                    mTitleView.setText(R.string.welcome_microphone_permission_title);
                    mMessageView.setText(R.string.welcome_microphone_permission_message);
                    mContinueButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_AUDIO_PERMISSION);
                        }
                    });
                }
            });
            // beginDelayedTransition has to come before applyTo so the constraint change is
            // captured and animated.
            TransitionManager.beginDelayedTransition(mLayout, transition);
            mConstraintSet.applyTo(mLayout);
        } else {
            // Layout already reset, so the texts and listener change at once.
            mProgressView.setText( mAskAdConsent ? "1 / 5" : "1 / 4");
            mTitleView.setText(R.string.welcome_microphone_permission_title);
            mMessageView.setText(R.string.welcome_microphone_permission_message);
            mContinueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_AUDIO_PERMISSION);
                }
            });
        }
    }

    private void askCameraPermission() {
        mAgreementButtons.setVisibility(View.INVISIBLE);
        // Reached directly when the microphone was already granted, so the welcome arrangement may
        // still be applied; this resets it without animation and, unlike the later steps, leaves
        // mWelcomeLayoutFinished unchanged.
        if (!mWelcomeLayoutFinished) {
            mConstraintSet.clone(getContext(), R.layout.fragment_welcome);
            mConstraintSet.applyTo(mLayout);
        }
        // Now camera permission
        mProgressView.setText( mAskAdConsent ? "2 / 5" : "2 / 4");
        // A missing permission stops here and waits for the request callback; a granted one falls
        // through to the storage step.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            mTitleView.setText(R.string.welcome_camera_permission_title);
            mMessageView.setText(R.string.welcome_camera_permission_message);
            mContinueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_VIDEO_PERMISSION);
                }
            });
            return;
        }
        askWriteStoragePermission();
    }

    private void askWriteStoragePermission() {
        mAgreementButtons.setVisibility(View.INVISIBLE);
        if (!mWelcomeLayoutFinished) {
            mConstraintSet.clone(getContext(), R.layout.fragment_welcome);
            mConstraintSet.applyTo(mLayout);
            // Setting the flag after the reset lets the later steps skip it.
            mWelcomeLayoutFinished = true;
        }
        // Now Storage permission
        mProgressView.setText( mAskAdConsent ? "3 / 5" : "3 / 4");
        // When WRITE_EXTERNAL_STORAGE is already granted the flow passes straight to the location
        // step.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            mTitleView.setText(R.string.welcome_storage_permission_title);
            mMessageView.setText(R.string.welcome_storage_permission_message);
            mContinueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_WRITE_PERMISSION);
                }
            });
            return;
        }
        askLocationPermission();
    }

    private void askLocationPermission() {
        mAgreementButtons.setVisibility(View.INVISIBLE);
        if (!mWelcomeLayoutFinished) {
            mConstraintSet.clone(getContext(), R.layout.fragment_welcome);
            mConstraintSet.applyTo(mLayout);
            mWelcomeLayoutFinished = true;
        }
        // Now location permission
        mProgressView.setText( mAskAdConsent ? "4 / 5" : "4 / 4");
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            mTitleView.setText(R.string.welcome_location_permission_title);
            mMessageView.setText(R.string.welcome_location_permission_message);
            mContinueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
                }
            });
            return;
        }

        // With location granted, the flow either ends here or adds the consent form, depending on
        // checkAdConsent's result.
        if (mAskAdConsent) {
            askAdConsent();
        } else {
            showEndMessage();
        }
    }

    private void askAdConsent() {
        mAgreementButtons.setVisibility(View.INVISIBLE);
        // Ask user consent for advertising
        if (!mWelcomeLayoutFinished) {
            mConstraintSet.clone(getContext(), R.layout.fragment_welcome);
            mConstraintSet.applyTo(mLayout);
            mWelcomeLayoutFinished = true;
        }
        mTitleView.setText(R.string.settings_ad_button);
        // The consent form brings its own content, so the message view is hidden; showEndMessage
        // makes it visible again.
        mMessageView.setVisibility(View.INVISIBLE);
        mProgressView.setText("5 / 5");
        // Stays disabled while the form loads; only the form's callbacks move the flow on, each
        // through showEndMessage.
        setContinueButtonEnabled(false);

        URL privacyUrl = null;
        // A malformed URL is only logged, leaving privacyUrl null when it is handed to the
        // builder.
        try {
            privacyUrl = new URL("http://privacy.example/privacy-policy");
        } catch (MalformedURLException e) {
            Log.e("PribeZo", e.getMessage());
        }

        mConsentForm = new ConsentForm.Builder(getContext(), privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        super.onConsentFormLoaded();
                        // show is called from the loaded callback because load runs
                        // asynchronously.
                        mConsentForm.show();
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        super.onConsentFormError(errorDescription);
                        Log.e("PribeZo", errorDescription);
                        // A form error skips the consent step and goes straight to the final
                        // screen.
                        showEndMessage();
                    }

                    @Override
                    public void onConsentFormOpened() {
                        super.onConsentFormOpened();
                    }

                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        super.onConsentFormClosed(consentStatus, userPrefersAdFree);
                        // When the user picks the ad-free option, the store page for this package
                        // name plus ".plus" opens first, e.g. package a.b gives a.b.plus.
                        if (userPrefersAdFree) {
                            // Open the store page of the ad free version
                            Context context = getContext();
                            if (context != null) {
                                try {
                                    // The market scheme needs a store app; when no activity
                                    // handles it, ActivityNotFoundException leads to the web store
                                    // address instead.
                                    startActivity(new Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=" + context.getPackageName() + ".plus")));
                                } catch (ActivityNotFoundException e) {
                                    startActivity(new Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName() + ".plus")));
                                }
                            }
                            // Both branches end on the final screen, whatever the user chose in
                            // the form.
                            showEndMessage();
                        } else {
                            showEndMessage();
                        }
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .withAdFreeOption()
                .build();

        // load starts the asynchronous fetch; the listener above drives everything after it.
        mConsentForm.load();
    }

    private void showEndMessage() {
        if (!mWelcomeLayoutFinished) {
            mConstraintSet.clone(getContext(), R.layout.fragment_welcome);
            mConstraintSet.applyTo(mLayout);
        }
        // The calibration button appears only on this final screen.
        mCalibrateButton.setVisibility(View.VISIBLE);
        mContinueButton.setText(R.string.close_button);
        mProgressView.setVisibility(View.INVISIBLE);
        mTitleView.setText(R.string.welcome_title);
        mMessageView.setVisibility(View.VISIBLE);
        mMessageView.setText(R.string.welcome_final_message);
        mCalibrateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both buttons are disabled before the 400 ms fade so a second tap cannot also
                // start the other button's callback.
                mCalibrateButton.setEnabled(false);
                mContinueButton.setEnabled(false);
                mLayout.animate().alpha(0).setDuration(400).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        super.onAnimationEnd(animator);
                        // Hands control to the host for calibration only after the layout has
                        // fully faded out.
                        mListener.welcomeFragmentStartCalibration();
                    }
                });
            }
        });
        setContinueButtonEnabled(true);
        mContinueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCalibrateButton.setEnabled(false);
                mContinueButton.setEnabled(false);
                mLayout.animate().alpha(0).setDuration(400).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        super.onAnimationEnd(animator);
                        // The close path reports a finished setup to the host after the same fade.
                        mListener.welcomeFragmentSetupFinished();
                    }
                });
            }
        });
    }

    /**
     * Disabled buttons are drawn at 40% opacity and enabled ones fully opaque, so the state shows
     * without a separate style.
     */
    private void setContinueButtonEnabled(boolean enable) {
        mContinueButton.setEnabled(enable);
        mContinueButton.setAlpha(enable? 1 : 0.4f);
    }

    private void checkAdConsent(){
        ConsentInformation consentInformation = ConsentInformation.getInstance(getContext());
        // Publisher ids whose consent status is looked up; the callbacks run later, after onCreate
        // has returned.
        String[] publisherIds = {"pub-0000000000000000"};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // A successful answer unlocks the continue button whatever the status, since the
                // step count is now known.
                mAdConsentChecked = true;
                setContinueButtonEnabled(true);
                mIsEea = consentInformation.isRequestLocationInEeaOrUnknown();
                if (mIsEea) {
                    // Example: in the EEA with status UNKNOWN the ad step is added; with a stored
                    // PERSONALIZED or NON_PERSONALIZED status, or outside the EEA, it is not.
                    mAskAdConsent = consentStatus == ConsentStatus.UNKNOWN;
                } else {
                    mAskAdConsent = false;
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // On failure the ad step is dropped and the button still unlocks, so the flow can
                // go on with four steps.
                mAskAdConsent = false;
                mAdConsentChecked = true;
                setContinueButtonEnabled(true);
                Log.e("PribeZo", errorDescription);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_AUDIO_PERMISSION:
                // An empty result array leaves the user on the microphone step with its listener
                // still bound.
                if (grantResults.length > 0) {

                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        askCameraPermission();
                    } else {
                        // A denial still moves on to the camera step; the toast tells the user
                        // that recording permission is required for the meter to work.
                        askCameraPermission();
                        Toast.makeText(getActivity(),"录音权限是必须权限，没有该权限将无法使用噪音分贝仪。",Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            case REQUEST_VIDEO_PERMISSION:
                // The camera and storage answers are not inspected; either one advances to the
                // next step.
                askWriteStoragePermission();
                break;

            case REQUEST_STORAGE_WRITE_PERMISSION:
                askLocationPermission();
                break;

            case REQUEST_LOCATION_PERMISSION:
                // Same branch as the end of askLocationPermission, taken whatever the location
                // answer was.
                if (mAskAdConsent) {
                    askAdConsent();
                } else {
                    showEndMessage();
                }
                break;

            default:
                // Any other code is only logged, and the flow does not advance.
                Log.e("PribeZo", "Unknown permission request code");
        }
    }

    /**
     * Implemented by the host activity; showEndMessage calls one method after the fade for
     * calibration and the other after the fade for closing.
     */
    public interface onWelcomeFragmentInteractionListener {
        void welcomeFragmentStartCalibration();
        void welcomeFragmentSetupFinished();
    }
}

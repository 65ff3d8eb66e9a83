/*
 * Shows the user's subscription state in one of three mutually exclusive panels: active, expired
 * or none. On create it asks ChannelManager for fresh user info. On success it caches the expiry
 * timestamp in the default preferences and picks a panel from isActive and that timestamp. On
 * error it falls back to checkSubscriptionStatus, which rebuilds the state from the saved Xtream
 * login and the cached expiry. The renew and activate buttons both open the provider host returned
 * by ChannelManager in a browser.
 */
package com.obnolia.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.obnolia.R;
import com.obnolia.managers.ChannelManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Abonelik bilgilerini gösteren ve subscription durumunu kontrol eden activity
 */
public class SubscriptionActivity extends AppCompatActivity {

    private static final String TAG = "SubscriptionActivity";

    /**
     * Shared instance that supplies both the remote user info and the provider host used by the
     * two buttons.
     */
    private ChannelManager channelManager;
    /**
     * Default preferences; "subscription_expiry" holds an epoch-millisecond timestamp (it is
     * passed to new Date), and 0 means nothing is cached.
     */
    private SharedPreferences prefs;

    // UI Components
    private LinearLayout activeSubscriptionLayout;
    /**
     * Only one of the three layouts is visible at a time; each show method sets one to VISIBLE and
     * the other two to GONE.
     */
    private LinearLayout expiredSubscriptionLayout;
    private LinearLayout noSubscriptionLayout;
    private TextView subscriptionStatusText;
    private TextView expiryDateText;
    private TextView remainingDaysText;
    private TextView userInfoText;
    private ProgressBar progressBar;
    private Button renewButton;
    private Button activateButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        channelManager = ChannelManager.getInstance(this);

        // Views must be bound before loadSubscriptionInfo, because it shows progressBar at once
        // and its callbacks write to the view fields and prefs.
        initViews();
        setupToolbar();
        loadSubscriptionInfo();
    }

    private void initViews() {
        activeSubscriptionLayout = findViewById(R.id.active_subscription_layout);
        expiredSubscriptionLayout = findViewById(R.id.expired_subscription_layout);
        noSubscriptionLayout = findViewById(R.id.no_subscription_layout);
        subscriptionStatusText = findViewById(R.id.subscription_status_text);
        expiryDateText = findViewById(R.id.expiry_date_text);
        remainingDaysText = findViewById(R.id.remaining_days_text);
        userInfoText = findViewById(R.id.user_info_text);
        progressBar = findViewById(R.id.progress_bar);
        renewButton = findViewById(R.id.renew_button);
        activateButton = findViewById(R.id.activate_button);

        // Both buttons open the same host URL; they differ only in the messages shown when that
        // fails.
        renewButton.setOnClickListener(v -> handleRenew());
        activateButton.setOnClickListener(v -> handleActivation());
    }

    private void setupToolbar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Abonelik Bilgileri");
        }
    }

    /**
     * The progress bar stays visible until one of the two callbacks runs, and each callback hides
     * it before choosing a panel.
     */
    private void loadSubscriptionInfo() {
        progressBar.setVisibility(View.VISIBLE);

        // Sunucudan güncel bilgileri çek
        channelManager.fetchUserInfo(new ChannelManager.UserInfoCallback() {
            @Override
            public void onUserInfoLoaded(ChannelManager.UserInfo userInfo) {
                progressBar.setVisibility(View.GONE);

                // Local storage'ı güncelle
                prefs.edit().putLong("subscription_expiry", userInfo.expiryTimestamp).apply();

                // UI'ı güncelle
                if (userInfo.isActive) {
                    // isActive wins over the timestamp, so an inactive user with a positive expiry
                    // sees the expired panel. For example, isActive false and expiryTimestamp 0
                    // falls through to the no-subscription panel.
                    showActiveSubscription(userInfo.username, new Date(userInfo.expiryTimestamp));
                } else if (userInfo.expiryTimestamp > 0) {
                    showExpiredSubscription(new Date(userInfo.expiryTimestamp));
                } else {
                    showNoSubscription();
                }
            }

            @Override
            public void onError(String error) {
                progressBar.setVisibility(View.GONE);
                // Hata olsa bile local storage'daki bilgileri kullan
                checkSubscriptionStatus();
                Toast.makeText(SubscriptionActivity.this, "Sunucudan bilgi alınamadı, önbellek kullanılıyor", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Offline decision: a missing username or password, or an expiry of 0, gives the
     * no-subscription panel. Otherwise the expiry is compared with the current time.
     */
    private void checkSubscriptionStatus() {
        // The Xtream login is stored in tvix_data by the playlist code, not in the default prefs.
        SharedPreferences data = getSharedPreferences("tvix_data", MODE_PRIVATE);
        String username = data.getString("xtream_username", "");
        String password = data.getString("xtream_password", "");
        long expiryTimestamp = prefs.getLong("subscription_expiry", 0);

        // Kullanıcı adı ve şifre var mı kontrol et
        if (username.isEmpty() || password.isEmpty()) {
            showNoSubscription();
            return;
        }

        // Expiry bilgisi var mı kontrol et
        if (expiryTimestamp == 0) {
            showNoSubscription();
            return;
        }

        Date expiryDate = new Date(expiryTimestamp);
        Date now = new Date();

        // Abonelik aktif mi yoksa süresi geçmiş mi kontrol et
        if (now.after(expiryDate)) {
            showExpiredSubscription(expiryDate);
        } else {
            showActiveSubscription(username, expiryDate);
        }
    }

    private void showActiveSubscription(String username, Date expiryDate) {
        activeSubscriptionLayout.setVisibility(View.VISIBLE);
        expiredSubscriptionLayout.setVisibility(View.GONE);
        noSubscriptionLayout.setVisibility(View.GONE);

        subscriptionStatusText.setText("✓ Aktif Abonelik");
        subscriptionStatusText.setTextColor(getResources().getColor(android.R.color.holo_green_dark));

        // Turkish locale, so the month is written out as a Turkish name.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy", new Locale("tr"));
        String formattedDate = dateFormat.format(expiryDate);
        expiryDateText.setText("Bitiş Tarihi: " + formattedDate);

        // Kalan günleri hesapla
        long diffInMillis = expiryDate.getTime() - System.currentTimeMillis();
        // toDays truncates toward zero; 36 hours left shows 1 day, and anything under 24 hours
        // shows 0.
        long daysRemaining = TimeUnit.MILLISECONDS.toDays(diffInMillis);

        remainingDaysText.setText("Kalan Süre: " + daysRemaining + " gün");
        // Seven days or fewer switches the text to the orange warning color.
        if (daysRemaining <= 7) {
            remainingDaysText.setTextColor(getResources().getColor(android.R.color.holo_orange_dark));
        }

        userInfoText.setText("Kullanıcı: " + username);
    }

    private void showExpiredSubscription(Date expiryDate) {
        activeSubscriptionLayout.setVisibility(View.GONE);
        expiredSubscriptionLayout.setVisibility(View.VISIBLE);
        noSubscriptionLayout.setVisibility(View.GONE);

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy", new Locale("tr"));
        String formattedDate = dateFormat.format(expiryDate);

        // This view is looked up on every call rather than held in a field like the others.
        TextView expiredDateText = findViewById(R.id.expired_date_text);
        expiredDateText.setText("Aboneliğiniz " + formattedDate + " tarihinde sona erdi");
    }

    private void showNoSubscription() {
        activeSubscriptionLayout.setVisibility(View.GONE);
        expiredSubscriptionLayout.setVisibility(View.GONE);
        noSubscriptionLayout.setVisibility(View.VISIBLE);
    }

    private void handleRenew() {
        // Sağlayıcının web sitesini aç
        String host = channelManager.getXtreamHost();
        if (host != null && !host.isEmpty()) {
            try {
                String url = host;
                if (!url.startsWith("http")) {
                    url = "http://" + url;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(this, "Web sitesi açılamadı: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "Yenileme bilgisi bulunamadı", Toast.LENGTH_SHORT).show();
        }
    }

    private void handleActivation() {
        // Kullanıcıyı sağlayıcının aktivasyon sayfasına yönlendir
        String host = channelManager.getXtreamHost();
        if (host != null && !host.isEmpty()) {
            try {
                String url = host;
                if (!url.startsWith("http")) {
                    url = "http://" + url;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(this, "Aktivasyon sayfası açılamadı: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "Sağlayıcı bilgisi bulunamadı. Lütfen playlist ekleyin.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation closes this screen; returning true marks the event as handled.
        finish();
        return true;
    }
}

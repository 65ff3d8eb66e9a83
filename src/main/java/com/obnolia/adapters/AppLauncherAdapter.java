/*
 * RecyclerView adapter that lists launchable apps. Each row shows the app name, an icon looked up
 * through PackageManager by package name, and a "Sistem" badge for system apps. setApps replaces
 * the whole list, and clicks are forwarded to the listener together with that row's AppInfo.
 */
package com.obnolia.adapters;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obnolia.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Uygulama başlatıcı için RecyclerView adapter'ı
 */
public class AppLauncherAdapter extends RecyclerView.Adapter<AppLauncherAdapter.AppViewHolder> {
    
    public interface OnAppClickListener {
        void onAppClick(AppInfo appInfo);
    }
    
    /**
     * setApps stores the caller's list reference as given, so the list must not be null and later
     * changes by the caller appear at the next bind.
     */
    private List<AppInfo> apps = new ArrayList<>();
    private OnAppClickListener clickListener;
    /**
     * Kept for icon lookup at bind time rather than when the list is built.
     */
    private PackageManager packageManager;
    
    public AppLauncherAdapter(PackageManager packageManager, OnAppClickListener clickListener) {
        this.packageManager = packageManager;
        this.clickListener = clickListener;
    }
    
    public void setApps(List<AppInfo> apps) {
        this.apps = apps;
        // Full refresh; with no diffing, every visible row is rebound.
        notifyDataSetChanged();
    }
    
    @NonNull
    @Override
    public AppViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_app_launcher, parent, false);
        return new AppViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(@NonNull AppViewHolder holder, int position) {
        AppInfo appInfo = apps.get(position);
        // The manager and listener are passed in so the holder can stay a static class with no
        // reference back to the adapter.
        holder.bind(appInfo, packageManager, clickListener);
    }
    
    @Override
    public int getItemCount() {
        return apps.size();
    }
    
    static class AppViewHolder extends RecyclerView.ViewHolder {
        private ImageView appIcon;
        private TextView appName;
        private TextView appBadge;
        
        AppViewHolder(@NonNull View itemView) {
            super(itemView);
            appIcon = itemView.findViewById(R.id.app_icon);
            appName = itemView.findViewById(R.id.app_name);
            appBadge = itemView.findViewById(R.id.app_badge);
        }
        
        /**
         * Holders are recycled, so the badge is set to VISIBLE or GONE on every bind; otherwise a
         * reused row could keep a previous app's badge.
         */
        void bind(AppInfo appInfo, PackageManager pm, OnAppClickListener listener) {
            // Uygulama adını goster
            appName.setText(appInfo.appName);
            
            // Uygulama ikonunu al ve goster
            try {
                // Throws NameNotFoundException when the package is not installed, in which case
                // the placeholder is shown.
                Drawable icon = pm.getApplicationIcon(appInfo.packageName);
                appIcon.setImageDrawable(icon);
            } catch (PackageManager.NameNotFoundException e) {
                // Fallback olarak placeholder
                appIcon.setImageResource(R.drawable.ic_launcher_foreground);
            }
            
            // Sistem uygulamalari icin badge goster
            if (appInfo.isSystemApp) {
                appBadge.setVisibility(View.VISIBLE);
                appBadge.setText("Sistem");
            } else {
                appBadge.setVisibility(View.GONE);
            }
            
            // Tikla olayi
            itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onAppClick(appInfo);
                }
            });
        }
    }
    
    /**
     * Uygulama bilgileri icin veri sinifi
     */
    public static class AppInfo {
        public final String packageName;
        public final String appName;
        public final String activityName;
        public final boolean isSystemApp;
        
        public AppInfo(String packageName, String appName, String activityName, boolean isSystemApp) {
            this.packageName = packageName;
            this.appName = appName;
            this.activityName = activityName;
            this.isSystemApp = isSystemApp;
        }
    }
}

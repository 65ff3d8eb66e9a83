/*
 * Shows a modal choice between the two player engines and preselects the type stored by
 * PlayerFactory. It disables the VLC option when that engine's class is absent from the build. On
 * confirm it saves the choice through PlayerFactory, then tells the optional listener and closes;
 * cancel dismisses without saving.
 */
package com.obnolia.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.obnolia.R;
import com.obnolia.player.IPlayerEngine;
import com.obnolia.player.PlayerFactory;

/**
 * Dialog for selecting between ExoPlayer and VLCPlayer
 */
public class PlayerSelectionDialog {
    
    /**
     * Called with the type that savePlayerType has just stored.
     */
    public interface OnPlayerSelectedListener {
        void onPlayerSelected(IPlayerEngine.PlayerType playerType);
    }
    
    public static void show(Context context, OnPlayerSelectedListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        
        // Inflated with a null parent because AlertDialog supplies the container through setView.
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_player_selection, null);
        
        TextView titleView = dialogView.findViewById(R.id.dialog_title);
        TextView descriptionView = dialogView.findViewById(R.id.dialog_description);
        RadioGroup playerGroup = dialogView.findViewById(R.id.player_radio_group);
        RadioButton exoPlayerRadio = dialogView.findViewById(R.id.radio_exoplayer);
        RadioButton vlcPlayerRadio = dialogView.findViewById(R.id.radio_vlc);
        Button cancelButton = dialogView.findViewById(R.id.cancel_button);
        Button confirmButton = dialogView.findViewById(R.id.confirm_button);
        
        // Set current selection
        IPlayerEngine.PlayerType currentPlayer = PlayerFactory.getSavedPlayerType(context);
        // Any saved type other than VLCPLAYER falls back to checking the ExoPlayer option.
        if (currentPlayer == IPlayerEngine.PlayerType.VLCPLAYER) {
            vlcPlayerRadio.setChecked(true);
        } else {
            exoPlayerRadio.setChecked(true);
        }
        
        // Check if VLC is available in this build
        boolean vlcAvailable = isVlcAvailable();
        // The radio is disabled after the saved choice is applied, so a stored VLCPLAYER leaves it
        // checked but disabled; the confirm handler catches that case.
        if (!vlcAvailable) {
            vlcPlayerRadio.setEnabled(false);
            vlcPlayerRadio.setText("VLC Player (Lite versiyonda mevcut değil)");
        }
        
        builder.setView(dialogView);
        // The dialog is created before the buttons are wired so both click lambdas can capture it
        // to dismiss it.
        AlertDialog dialog = builder.create();
        
        cancelButton.setOnClickListener(v -> dialog.dismiss());
        
        confirmButton.setOnClickListener(v -> {
            IPlayerEngine.PlayerType selectedPlayer;
            int checkedId = playerGroup.getCheckedRadioButtonId();
            
            if (checkedId == R.id.radio_vlc) {
                // Reached when VLC is checked in a build without it; the dialog stays open and
                // nothing is saved.
                if (!vlcAvailable) {
                    Toast.makeText(context, "VLC Player bu versiyonda mevcut değil", Toast.LENGTH_SHORT).show();
                    return;
                }
                selectedPlayer = IPlayerEngine.PlayerType.VLCPLAYER;
            } else {
                selectedPlayer = IPlayerEngine.PlayerType.EXOPLAYER;
            }
            
            // Saving happens before the listener runs and whether or not a listener was given, so
            // the preference is stored in every confirmed case.
            PlayerFactory.savePlayerType(context, selectedPlayer);
            
            if (listener != null) {
                listener.onPlayerSelected(selectedPlayer);
            }
            
            Toast.makeText(context, "Player tercihi kaydedildi", Toast.LENGTH_SHORT).show();
            dialog.dismiss();
        });
        
        dialog.show();
    }
    
    private static boolean isVlcAvailable() {
        try {
            // Only the presence of the class is checked; finding it shows the engine ships in this
            // build without creating an instance.
            Class.forName("com.obnolia.player.VLCPlayerEngine");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}

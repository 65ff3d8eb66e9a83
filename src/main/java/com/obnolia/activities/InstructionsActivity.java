/*
 * Shows a fixed list of nine numbered usage steps, each with a title, a multi-line bulleted body
 * and an emoji icon, in a vertical RecyclerView below an intro line. onCreate must call initViews
 * before loadInstructions, because loadInstructions writes into introText and the adapter that
 * initViews creates. The action bar's up arrow, enabled in setupToolbar, closes the screen through
 * onOptionsItemSelected.
 */
package com.obnolia.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnolia.R;
import com.obnolia.adapters.InstructionsAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Kullanım kılavuzu ekranı
 * Kullanım adımlarını liste halinde gösterir
 */
public class InstructionsActivity extends AppCompatActivity {
    
    private static final String TAG = "InstructionsActivity";
    
    private RecyclerView recyclerView;
    private InstructionsAdapter adapter;
    private TextView introText;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instructions);
        
        initViews();
        setupToolbar();
        loadInstructions();
    }
    
    private void initViews() {
        introText = findViewById(R.id.intro_text);
        recyclerView = findViewById(R.id.instructions_recycler_view);
        // A LinearLayoutManager with no orientation argument lays items out vertically, one step
        // per row.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        
        // The adapter starts with no items and receives the whole list through setItems at the end
        // of loadInstructions.
        adapter = new InstructionsAdapter();
        recyclerView.setAdapter(adapter);
    }
    
    private void setupToolbar() {
        // getSupportActionBar returns null when the theme provides no action bar, so the guard
        // skips the title and up arrow instead of throwing.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Kullanım Kılavuzu");
        }
    }
    
    private void loadInstructions() {
        // Intro text
        introText.setText("Tvix Player'ı kullanmaya başlamak için aşağıdaki adımları izleyin:");
        
        // Instruction steps
        List<InstructionsAdapter.InstructionItem> items = new ArrayList<>();
        
        // Arguments are passed as title, body and icon. Each body joins its bullet lines with
        // "\n", so one string renders as several lines.
        items.add(new InstructionsAdapter.InstructionItem(
            "1. Playlist Ekleme",
            "• Ana menüden 'Playlist Ekle' seçeneğine tıklayın\n" +
            "• M3U URL'nizi veya Xtream Codes bilgilerinizi girin\n" +
            "• 'Kaydet' butonuna basın\n" +
            "• Playlist otomatik olarak yüklenecektir",
            "📝"
        ));
        
        items.add(new InstructionsAdapter.InstructionItem(
            "2. Canlı TV İzleme",
            "• Ana sayfadan 'Canlı TV' seçeneğine tıklayın\n" +
            "• İzlemek istediğiniz kategoriyi seçin\n" +
            "• Kanal listesinden kanalı seçin\n" +
            "• Player otomatik olarak başlayacaktır",
            "📺"
        ));
        
        items.add(new InstructionsAdapter.InstructionItem(
            "3. Player Ayarları",
            "• Oynatıcı ekranında menü butonuna basın\n" +
            "• Player türünü seçin (ExoPlayer, VLC, IJK)\n" +
            "• Altyazı ve ses ayarlarını yapın\n" +
            "• Kalite seçimi yapabilirsiniz",
            "⚙️"
        ));
        
        items.add(new InstructionsAdapter.InstructionItem(
            "4. Film ve Dizi İzleme",
            "• Ana menüden 'Filmler' veya 'Diziler' seçin\n" +
            "• Kategori veya arama ile içerik bulun\n" +
            "• Film/dizi detaylarını görüntüleyin\n" +
            "• 'İzle' butonuna basın",
            "🎬"
        ));
        
        items.add(new InstructionsAdapter.InstructionItem(
            "5. Favoriler",
            "• Kanal listesinde yıldız ikonuna basın\n" +
            "• Favori kanallarınız ayrı listede görünür\n" +
            "• Favorilerden çıkarmak için tekrar basın",
            "⭐"
        ));
        
        // The "7 days" in this text is fixed wording and is not read from any setting.
        items.add(new InstructionsAdapter.InstructionItem(
            "6. EPG ve Catch-Up TV",
            "• Kanal listesinde bilgi ikonuna basın\n" +
            "• Program rehberini görüntüleyin\n" +
            "• Geçmiş programları izlemek için Catch-Up kullanın\n" +
            "• Son 7 günlük içerik mevcuttur",
            "📅"
        ));
        
        items.add(new InstructionsAdapter.InstructionItem(
            "7. Genel Ayarlar",
            "• Menüden 'Ayarlar' seçeneğine gidin\n" +
            "• Player tercihlerini ayarlayın\n" +
            "• Otomatik başlatma seçeneklerini aktifleştirin\n" +
            "• Ebeveyn kilidi ayarlayın",
            "🔧"
        ));
        
        items.add(new InstructionsAdapter.InstructionItem(
            "8. Sorun Giderme",
            "• Kanal açılmıyorsa farklı player deneyin\n" +
            "• İnternet bağlantınızı kontrol edin\n" +
            "• Playlist'i yeniden yükleyin\n" +
            "• Uygulamayı yeniden başlatın",
            "🔨"
        ));
        
        items.add(new InstructionsAdapter.InstructionItem(
            "9. Destek ve İletişim",
            "• E-posta: support@media-help.example\n" +
            "• Web: www.media-help.example\n" +
            "• Sıkça sorulan sorular için web sitemizi ziyaret edin",
            "📧"
        ));
        
        // The list is built in full and handed over once, so the adapter gets all nine steps in
        // one call, in insertion order.
        adapter.setItems(items);
    }
    
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // android.R.id.home is the id of the up arrow enabled in setupToolbar. Finishing returns
        // to the previous screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        // Every other menu item goes to the default handling.
        return super.onOptionsItemSelected(item);
    }
}

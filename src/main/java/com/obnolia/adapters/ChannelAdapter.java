/*
 * Shows a list of channels as RecyclerView rows, each with a number, a name, an optional current
 * EPG line, a favorite star and a round logo loaded through Glide. The adapter keeps its own copy
 * of the list and one selectedPosition. updateChannels replaces the list through DiffUtil and
 * keeps the selection by channel key, and onItemMove reorders rows and reports the new order. Each
 * row handles touch (a single tap selects, a second tap within 300 ms opens) and remote keys (left
 * arrow asks for move mode, a confirm key selects or opens). Rows reach back to the adapter
 * through their parent RecyclerView. The static OVERRIDE_* values are read on every bind and
 * resize rows in every adapter instance.
 */
package com.obnolia.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.obnolia.R;
import com.obnolia.managers.ChannelManager.Channel;
import com.obnolia.utils.TouchClickHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Adapter para exibir lista de canais dos playlists
 */
public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ChannelViewHolder> {
    
    /**
     * Host callbacks driven by the row handlers; only onChannelSelected must be implemented, and
     * the defaults let a host ignore the rest.
     */
    public interface OnChannelSelectedListener {
        void onChannelSelected(int channelIndex);
        
        /**
         * Returning -1 makes the key handler act on the row's own binding position instead of a
         * host-chosen index.
         */
        default int getCurrentSelectedIndex() { return -1; }
        
        /**
         * Called on a second touch tap within the timeout, and on a confirm key pressed on the row
         * that is already selected.
         */
        default void onChannelDoubleClicked(int channelIndex) { }
        
        default void onRequestMoveMode() { }
    }
    
    /**
     * Private copy of the caller's list, changed in place by updateChannels and onItemMove;
     * getItemId, bind and the key handler all index into it.
     */
    private final List<Channel> channels;
    private final OnChannelSelectedListener listener;
    private OnOrderChangedListener orderChangedListener;
    /**
     * Adapter-side selection index; bind marks the row at this index as selected, and the key
     * handler compares against it to choose between selecting and opening. It starts at 0 even
     * when the list is empty.
     */
    private int selectedPosition = 0;
    /**
     * True when the last selection came from a touch tap and false after a keyboard or
     * programmatic one; passed to every bind.
     */
    private boolean touchSelectionActive = false;
    /**
     * Drawable used when a channel has no usable logo; bind falls back to ic_channel_default when
     * this is 0.
     */
    private final int placeholderResId;
    
    // Selection-only click callback
    public interface OnChannelClickListener { void onChannelClick(int position); }
    /**
     * Called only on a first touch tap, after the adapter selection has already moved to the
     * tapped row.
     */
    private OnChannelClickListener onChannelClickListener;

    // Permite sobrescrever dimensões em runtime por tipo de lista (categorias vs canais)
    public static volatile int OVERRIDE_ROW_HEIGHT_PX = 0; // se > 0, aplica min height
    /**
     * All four overrides are static, so every adapter instance in the process shares them. bind
     * reads them on each call, so a change reaches only rows bound afterwards, and a value of zero
     * or less leaves the layout's own size in place.
     */
    public static volatile int OVERRIDE_LOGO_SIZE_PX = 0; // tamanho da logo quadrada
    public static volatile float OVERRIDE_PRIMARY_TEXT_SP = 0f; // tamanho do texto principal (nome)
    public static volatile float OVERRIDE_META_TEXT_SP = 0f; // tamanho do texto meta (índice/contagem)
    
    /**
     * Receives a new list copy after each successful onItemMove, so the listener can keep it while
     * the adapter goes on mutating its own list.
     */
    public interface OnOrderChangedListener {
        void onOrderChanged(List<Channel> newOrder);
    }
    
    // Callback para solicitar entrada no modo mover (seta esquerda)
    public interface OnMoveLeftRequest {
        void onRequest();
    }
    /**
     * When this is null, a left arrow press is not consumed and RecyclerView handles it as normal
     * focus movement.
     */
    private OnMoveLeftRequest onMoveLeftRequest;
    public void setOnMoveLeftRequest(OnMoveLeftRequest r){ this.onMoveLeftRequest = r; }
    public void setOnChannelClickListener(OnChannelClickListener l){ this.onChannelClickListener = l; }
    
    /**
     * The caller's list is copied, so later changes to it do not reach the adapter unless
     * updateChannels is called. Stable ids are set here, before any RecyclerView can observe the
     * adapter, because RecyclerView refuses to change that flag once observers are registered.
     */
    public ChannelAdapter(List<Channel> channels, OnChannelSelectedListener listener, int placeholderResId) {
        this.channels = channels != null ? new ArrayList<>(channels) : new ArrayList<>();
        this.listener = listener;
        this.placeholderResId = placeholderResId;
        setHasStableIds(true);
    }

    // Construtor de compatibilidade (placeholder padrão de canal)
    public ChannelAdapter(List<Channel> channels, OnChannelSelectedListener listener) {
        // Uses the TV placeholder drawable as the default logo.
        this(channels, listener, R.drawable.ic_tv_placeholder);
    }
    
    public void setOnOrderChangedListener(OnOrderChangedListener listener) {
        this.orderChangedListener = listener;
    }
    
    @NonNull
    @Override
    public ChannelViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    // Inflated without attaching; the parent is passed only so the row receives layout params of
    // the right type.
    View view = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.item_channel_unified, parent, false);
    return new ChannelViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(@NonNull ChannelViewHolder holder, int position) {
        Channel channel = channels.get(position);
        // The holder is a static class with no adapter reference, so the listener, placeholder and
        // selection state are passed in on every bind.
        holder.bind(channel, position, position == selectedPosition, listener, placeholderResId, touchSelectionActive);
    }
    
    @Override
    public int getItemCount() {
        return channels.size();
    }

    @Override
    public long getItemId(int position) {
        // Out-of-range positions get NO_ID.
        if (position < 0 || position >= channels.size()) return RecyclerView.NO_ID;
        Channel ch = channels.get(position);
        String nameKey = (ch != null && ch.name != null) ? ch.name : ("ch_" + position);
        String urlKey = (ch != null) ? ch.streamUrl : "";
        // Combina nome+url para estabilidade razoável entre atualizações
        String composite = nameKey + "|" + urlKey;
        return composite.hashCode();
    }

    // Consolida atualização de seleção e redesenho (reduz duplicação)
    private void updateSelectedPosition(int position, boolean fromTouch){
        // Out-of-range positions are ignored, so selecting on an empty list changes nothing.
        if(position < 0 || position >= getItemCount()) return;
        int old = selectedPosition;
        selectedPosition = position;
        touchSelectionActive = fromTouch;
        // Both the old and the new rows are rebound so that the old row loses its selected flag
        // and the new one gains it; when they are the same row, it is notified twice.
        notifyItemChangedSafe(old);
        notifyItemChangedSafe(selectedPosition);
    }
    private void notifyItemChangedSafe(int pos){ if(pos >=0 && pos < getItemCount()) notifyItemChanged(pos); }
    
    // Método para touch listeners - não força foco
    private void setSelectedPositionFromTouch(int position) { updateSelectedPosition(position, true); }
    
    public void setSelectedPosition(int position) { // teclado / programático
        // The keyboard and programmatic path clears the touch flag, which the touch path sets.
        updateSelectedPosition(position, false);
    }
    
    public void updateChannels(List<Channel> newChannels) {
        // Capture old snapshot
        final List<Channel> oldList = new ArrayList<>(this.channels);
        // A null list counts as empty, so every row is removed.
        final List<Channel> newList = newChannels != null ? new ArrayList<>(newChannels) : new ArrayList<>();

        // Preserve selection identity by stable key when possible
        String selectedKey = null;
        // The selected key is read from the old snapshot before the list is replaced, because
        // afterwards the index may point at a different channel.
        if (selectedPosition >= 0 && selectedPosition < oldList.size()) {
            selectedKey = keyForChannel(oldList.get(selectedPosition));
        }

        // Compute DiffUtil diff
        DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override public int getOldListSize() { return oldList.size(); }
            @Override public int getNewListSize() { return newList.size(); }
            // Identity follows keyForChannel, so two channels that both give a null key (no id,
            // URL or name, or null entries) count as the same item.
            @Override public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                Channel o = oldList.get(oldItemPosition);
                Channel n = newList.get(newItemPosition);
                return TextUtils.equals(keyForChannel(o), keyForChannel(n));
            }
            // Only name, stream URL, logo and favorite flag decide whether a row is rebound; a
            // change that touches only other fields, such as EPG data or channelNumber, does not
            // rebind it.
            @Override public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                Channel o = oldList.get(oldItemPosition);
                Channel n = newList.get(newItemPosition);
                if (o == null && n == null) return true;
                if (o == null || n == null) return false;
                // Compare relevant fields that affect item visuals
                if (!TextUtils.equals(o.name, n.name)) return false;
                if (!TextUtils.equals(o.streamUrl, n.streamUrl)) return false;
                if (!TextUtils.equals(o.tvgLogo, n.tvgLogo)) return false;
                if (o.isFavorite != n.isFavorite) return false;
                return true;
            }
        });

        // Apply list changes
        channels.clear();
        // The list is refilled after the diff has been computed from the snapshots and before
        // dispatchUpdatesTo, so the notifications match the data the RecyclerView will read.
        channels.addAll(newList);

        // Restore selectedPosition by key
        if (!TextUtils.isEmpty(selectedKey)) {
            // If the old key no longer exists, the selection falls to the first row. If there was
            // no key, the old index is kept as it is and only clamped below.
            int newSel = 0;
            for (int i = 0; i < newList.size(); i++) {
                if (TextUtils.equals(selectedKey, keyForChannel(newList.get(i)))) { newSel = i; break; }
            }
            selectedPosition = newSel;
        }

        // Ensure selectedPosition within bounds; if out of bounds clamp
        if (selectedPosition >= channels.size()) {
            // Clamps to the last row, or to 0 when the new list is empty.
            selectedPosition = Math.max(0, channels.size() - 1);
        }

        // Dispatch updates efficiently
        diff.dispatchUpdatesTo(this);
    }

    /**
     * Gera chave estável para um canal (prefere streamId, fallback para host+path de streamUrl, fallback para nome)
     */
    private static String keyForChannel(Channel c) {
        if (c == null) return null;
        if (!TextUtils.isEmpty(c.streamId)) return "id:" + c.streamId.trim();
        if (!TextUtils.isEmpty(c.streamUrl)) {
            try {
                Uri u = Uri.parse(c.streamUrl);
                String hostPath = u.getScheme() + "://" + u.getHost() + (u.getPort() > 0 ? ":" + u.getPort() : "") + u.getPath();
                return "url:" + hostPath;
            } catch (Exception ignored) { return "url:" + c.streamUrl; }
        }
        // Lowercasing uses the device locale, so names that differ only in case share a key.
        if (!TextUtils.isEmpty(c.name)) return "name:" + c.name.trim().toLowerCase(Locale.getDefault());
        return null;
    }
    
    /**
     * Positions are checked against the current size, and a false result means nothing moved.
     */
    public boolean onItemMove(int fromPosition, int toPosition) {
        if (fromPosition < 0 || toPosition < 0 || 
            fromPosition >= channels.size() || toPosition >= channels.size()) {
            return false;
        }
        
        // Mover o item
        Channel channel = channels.get(fromPosition);
        // toPosition refers to the list after removal. For example, moving 1 to 3 in [A,B,C,D]
        // removes B to give [A,C,D] and then inserts it to give [A,C,D,B], which matches
        // notifyItemMoved(1,3).
        channels.remove(fromPosition);
        channels.add(toPosition, channel);
        
        // Notificar mudança
        notifyItemMoved(fromPosition, toPosition);
        
        // Ajustar posição selecionada
        if (selectedPosition == fromPosition) {
            // The selection follows the same channel. With C selected at index 2, moving 1 to 3
            // shifts C to 1, and moving 3 to 1 shifts C to 3. No row is rebound for this, since
            // the selected channel itself is unchanged.
            selectedPosition = toPosition;
        } else if (fromPosition < selectedPosition && toPosition >= selectedPosition) {
            selectedPosition--;
        } else if (fromPosition > selectedPosition && toPosition <= selectedPosition) {
            selectedPosition++;
        }
        
        // Notificar listener sobre a mudança de ordem
        if (orderChangedListener != null) {
            // The listener is called only after the adapter's list and selection are already
            // updated.
            orderChangedListener.onOrderChanged(new ArrayList<>(channels));
        }
        
        return true;
    }
    
    /**
     * Limpa o valor bruto da logo: remove colchetes/chaves e aspas ao redor
     * e retorna null para valores vazios ou inválidos.
     */
    private static String sanitizeLogoUrl(String in) {
        if (in == null) return null;
        String s = in.trim();
        // remove surrounding brackets/quotes if present
        if ((s.startsWith("[") && s.endsWith("]")) || (s.startsWith("{") && s.endsWith("}"))) {
            s = s.substring(1, s.length()-1).trim();
        }
        if ((s.startsWith("\"") && s.endsWith("\"")) || (s.startsWith("'") && s.endsWith("'"))) {
            s = s.substring(1, s.length()-1).trim();
        }
        // reject obvious invalid values
        if (s.isEmpty() || s.equalsIgnoreCase("null") || s.equals("/\"\"")) return null;
        return s;
    }

    /**
     * The prefix check is case-sensitive, and only http, https and data:image values pass.
     * Anything else, such as a relative path, gets the placeholder.
     */
    private static boolean isValidLogoUrl(String url) {
        if (TextUtils.isEmpty(url)) return false;
        String u = url.trim();
        // Accept http(s) URLs and data URIs for images
        if (u.startsWith("http://") || u.startsWith("https://") || u.startsWith("data:image")) return true;
        return false;
    }
    
    /**
     * Has no adapter field; the handlers find the adapter through itemView's parent RecyclerView
     * and do nothing adapter-side when the parent is not a ChannelAdapter list.
     */
    static class ChannelViewHolder extends RecyclerView.ViewHolder {
        private final TextView itemIndex;
        private final ImageView itemLogo;
        private final TextView itemPrimaryText;
        private final TextView itemSecondaryText;
        private final TextView itemCount;
        /**
         * Kept from the last bind so that updateBackground, which also runs on focus changes, can
         * choose the count color without the channel.
         */
        private boolean favorite; // cached to avoid repeated model lookups when recolor
    private boolean boundSelected = false; // seleção atual
    private boolean useTouchHighlight = false;
        
        // setup de interações
        private OnChannelSelectedListener currentListener; // invocar ao clicar
    // Lógica de clique duplo por toque
    private static final int DOUBLE_TAP_TIMEOUT_MS = 300;
    /**
     * Time of the last single tap on this row, or 0 after a double tap, so a third quick tap
     * starts a new pair; because each row keeps its own time, taps on two different rows never
     * pair.
     */
    private long lastTapTimeMs = 0L;

        /**
         * Views are looked up once per holder. The arrow stays hidden for every channel row, and
         * the EPG line is shown only by bind.
         */
        ChannelViewHolder(@NonNull View itemView) {
            super(itemView);
            itemIndex = itemView.findViewById(R.id.itemIndex);
            itemLogo = itemView.findViewById(R.id.itemLogo);
            itemPrimaryText = itemView.findViewById(R.id.itemPrimaryText);
            itemSecondaryText = itemView.findViewById(R.id.itemSecondaryText);
            itemCount = itemView.findViewById(R.id.itemCount);
            // Canais: EPG deve aparecer quando disponível
            itemLogo.setVisibility(View.VISIBLE);
            itemSecondaryText.setVisibility(View.GONE); // será exibido via bind caso haja dados
            itemView.findViewById(R.id.itemArrow).setVisibility(View.GONE);
        }
        
        /**
         * Everything is reassigned on each call, including the listeners, because a recycled
         * holder may still carry the previous channel's text, logo and handlers.
         */
        void bind(Channel channel, int position, boolean selected, OnChannelSelectedListener listener, int placeholderResId, boolean touchHighlightActive) {
            this.currentListener = listener; // manter para handlers
            this.useTouchHighlight = touchHighlightActive;

            // Aplicar overrides globais de UI antes de popular conteúdo
            try {
                int h = (OVERRIDE_ROW_HEIGHT_PX > 0) ? OVERRIDE_ROW_HEIGHT_PX : 0;
                if (h > 0) {
                    itemView.setMinimumHeight(h);
                    // Ajustar padding com base na altura para preservar espaço vertical
                    int verticalPad = Math.max(8, h / 8);
                    itemView.setPaddingRelative(verticalPad, verticalPad, verticalPad, verticalPad);
                }
                if (OVERRIDE_LOGO_SIZE_PX > 0) {
                    ViewGroup.LayoutParams lp = itemLogo.getLayoutParams();
                    if (lp != null) {
                        lp.width = OVERRIDE_LOGO_SIZE_PX;
                        lp.height = OVERRIDE_LOGO_SIZE_PX;
                        itemLogo.setLayoutParams(lp);
                    }
                }
                if (OVERRIDE_PRIMARY_TEXT_SP > 0f) {
                    itemPrimaryText.setTextSize(TypedValue.COMPLEX_UNIT_SP, OVERRIDE_PRIMARY_TEXT_SP);
                }
                if (OVERRIDE_META_TEXT_SP > 0f) {
                    itemCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, OVERRIDE_META_TEXT_SP);
                }
            } catch (Exception ignored) {}
            
            // Sempre mostrar número do canal (1-based) - usar Channel-Number se disponível
            int channelNumber = (channel != null && channel.channelNumber > 0) ? channel.channelNumber : (position + 1);
            // Channels without a positive channelNumber show their 1-based position. For example,
            // position 4 shows "5".
            itemIndex.setText(String.valueOf(channelNumber));
            
            // Aplicar nome do canal
            itemPrimaryText.setText(channel.name != null ? channel.name : 
                itemView.getContext().getString(R.string.channel_page_title));
            
            // Exibir EPG adicional se disponível (formato: título (intervalo))
            if (channel != null && channel.hasCurrentEpg()) {
                // A title "News" with a non-empty range r is shown as "News (r)", and the title is
                // shown alone when the range is empty.
                String title = channel.currentEpgTitle;
                String time = channel.getEpgTimeRange();
                if (!TextUtils.isEmpty(time)) title += " (" + time + ")";
                itemSecondaryText.setText(title);
                itemSecondaryText.setVisibility(View.VISIBLE);
            } else {
                // The text is cleared and the line hidden so that a recycled row does not keep the
                // EPG line of the channel it showed before.
                itemSecondaryText.setText("");
                itemSecondaryText.setVisibility(View.GONE);
            }

            // Favorito: atualizar estrela no campo de contagem
            this.favorite = channel.isFavorite;
            // The count field doubles as the favorite marker; updateBackground colors it red using
            // the cached flag.
            if (favorite) {
                itemCount.setText(itemView.getContext().getString(R.string.favorite_symbol));
            } else {
                itemCount.setText("");
            }
            
                // tvgLogo is preferred, and streamIcon is used only when tvgLogo is empty.
                String rawIcon = !TextUtils.isEmpty(channel.tvgLogo) ? channel.tvgLogo : channel.streamIcon;
                String logoUrl = ChannelAdapter.sanitizeLogoUrl(rawIcon);
                int placeholder = (placeholderResId != 0) ? placeholderResId : R.drawable.ic_channel_default;
                // Glide shows the placeholder while loading and again on failure. Calling into on
                // the ImageView replaces any earlier request for that view, which matters when
                // holders are recycled.
                if (!TextUtils.isEmpty(logoUrl) && ChannelAdapter.isValidLogoUrl(logoUrl)) {
                    Glide.with(itemLogo.getContext())
                            .load(logoUrl)
                            .transform(new CircleCrop())
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .placeholder(placeholder)
                            .error(placeholder)
                            .into(itemLogo);
                } else {
                    // Logo inválida; carregar placeholder
                    Glide.with(itemLogo.getContext())
                             .load(placeholder)
                             .transition(DrawableTransitionOptions.withCrossFade())
                             .into(itemLogo);
                }
            
            // Correção de foco / estado
            this.boundSelected = selected;
            // The highlight follows real focus only; the focus listener below keeps it current
            // after bind.
            refreshHighlight(itemView.hasFocus());
            // Acessibilidade: reagir a mudanças de foco dentro do item
            itemView.setOnFocusChangeListener((v, hasFocus) -> refreshHighlight(hasFocus));
            // Programar handlers de interação (click + KEYCODE_DPAD_CENTER)
            setupKeyListeners();
            // Both handlers are set again on every bind, replacing any from earlier binds.
            setupTouchListener();
        }

            /**
             * Configura listeners de toque: clique simples seleciona; clique duplo abre player.
             */
            private void setupTouchListener() {
                // Configurar TouchClickHelper para resposta imediata
                TouchClickHelper.applySingleTap(itemView);
                
                // Listener de clique para touch
                itemView.setOnClickListener(v -> {
                    // Verificar se é interação por toque
                    if (!v.isInTouchMode()) return;
                    
                    // Key-driven clicks outside touch mode return early above and are left to the
                    // key listener. The position is read at tap time, not taken from bind, so
                    // earlier moves or diffs are respected, and a row being removed gives
                    // NO_POSITION and is ignored.
                    int absoluteAdapterPosition = getBindingAdapterPosition();
                    if (absoluteAdapterPosition == RecyclerView.NO_POSITION) return;

                    long now = System.currentTimeMillis();
                    // With a 300 ms window, taps at t and t+250 open the channel, while a second
                    // tap at t+350 counts as a new single tap.
                    if (now - lastTapTimeMs < DOUBLE_TAP_TIMEOUT_MS) {
                        // Duplo clique: abrir player
                        lastTapTimeMs = 0L; // reset para evitar triple
                        if (currentListener != null) {
                            // A double tap does not move the adapter selection; it only asks the
                            // host to open the channel.
                            currentListener.onChannelDoubleClicked(absoluteAdapterPosition);
                        }
                    } else {
                        // Primeiro clique: apenas selecionar e preparar para próximo duplo clique
                        lastTapTimeMs = now;
                        if (currentListener != null) {
                            // The host hears of the tap first, then the adapter selection moves
                            // with the touch flag set, and the click listener is called last.
                            currentListener.onChannelSelected(absoluteAdapterPosition);
                        }
                        ViewParent parent = itemView.getParent();
                        if (parent instanceof RecyclerView) {
                            RecyclerView rv = (RecyclerView) parent;
                            RecyclerView.Adapter<?> ad = rv.getAdapter();
                            if (ad instanceof ChannelAdapter) {
                                ChannelAdapter ca = (ChannelAdapter) ad;
                                ca.setSelectedPositionFromTouch(absoluteAdapterPosition);
                                if (ca.onChannelClickListener != null) {
                                    ca.onChannelClickListener.onChannelClick(absoluteAdapterPosition);
                                }
                            }
                        }
                    }
                    
                    // Feedback háptico para improved UX
                    try { 
                        // Runs for both single and double taps, and any failure is ignored.
                        v.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY); 
                    } catch (Exception ignored) {}
                });
            }

            /**
             * Configura listeners de teclado / controle remoto.
             * Seta esquerda solicita o modo mover; confirmar seleciona ou, se já selecionado, abre o canal.
             */
            void setupKeyListeners() {
                itemView.setOnKeyListener((v, keyCode, event) -> {
                    // Lets a null event pass through without consuming it.
                    if (event == null) return false;
                    // Detectar seta esquerda para entrar no modo mover
                    if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                            && itemView.getParent() instanceof RecyclerView) {
                        // Left arrow is consumed on key down only when a move request callback is
                        // set; otherwise it falls through unconsumed.
                        RecyclerView.Adapter<?> ad = ((RecyclerView) itemView.getParent()).getAdapter();
                        if (ad instanceof ChannelAdapter) {
                            ChannelAdapter ca = (ChannelAdapter) ad;
                            if (ca.onMoveLeftRequest != null) {
                                ca.onMoveLeftRequest.onRequest();
                                return true; // consome evento
                            }
                        }
                    }
                    // Confirm keys act on release only. Consuming the key-up below also keeps the
                    // view's own key-up handling from running for them.
                    if (event.getAction() != KeyEvent.ACTION_UP) return false; // apenas quando soltar
                    int selected = currentListener != null ? currentListener.getCurrentSelectedIndex() : -1;
                    // The host's index, when it is 0 or more, takes precedence over the focused
                    // row. For example, a host returning 7 makes a confirm pressed on row 3 act on
                    // 7.
                    int adapterPosition = (selected >= 0) ? selected : getBindingAdapterPosition();
                    if (adapterPosition == RecyclerView.NO_POSITION) return false;
                    // Não tratar setas aqui; foco permanece estático
                    int oldSel = -1;
                    ViewParent parent = itemView.getParent();
                    if (parent instanceof RecyclerView) {
                        RecyclerView rv = (RecyclerView) parent;
                        RecyclerView.Adapter<?> ad = rv.getAdapter();
                        if (ad instanceof ChannelAdapter) {
                            // Reads the adapter's selection directly, which the enclosing class
                            // allows; it stays -1 when the parent is not a ChannelAdapter list.
                            oldSel = ((ChannelAdapter) ad).selectedPosition;
                        }
                    }
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_BUTTON_A:
                        case KeyEvent.KEYCODE_NUMPAD_ENTER:
                            // The first confirm on a row selects it and the next one opens it. For
                            // example, with selection 2 and row 5 pressed, the row is selected and
                            // the selection moves to 5, and pressing 5 again opens it.
                            if (adapterPosition == oldSel) {
                                if (currentListener != null) currentListener.onChannelDoubleClicked(adapterPosition);
                            } else {
                                if (currentListener != null) currentListener.onChannelSelected(adapterPosition);
                                if (parent instanceof RecyclerView) {
                                    RecyclerView rv = (RecyclerView) parent;
                                    RecyclerView.Adapter<?> ad = rv.getAdapter();
                                    if (ad instanceof ChannelAdapter) {
                                        ((ChannelAdapter) ad).setSelectedPosition(adapterPosition);
                                    }
                                }
                            }
                            // Confirm keys are consumed in both branches.
                            return true;
                        default:
                            // Other keys, arrows included, are left unconsumed so that
                            // RecyclerView moves focus.
                            return false;
                    }
                });
            }

        /**
         * Atualiza visual do item conforme o foco.
         * Itens sem posição válida no adapter nunca ficam destacados.
         */
        private void refreshHighlight(boolean hasFocus){
            // Uses focus rather than the bound selection; a row with no live adapter position is
            // always drawn unhighlighted.
            int liveAdapterPos = getBindingAdapterPosition();
            if (liveAdapterPos == RecyclerView.NO_POSITION) { updateBackground(false); return; }
            updateBackground(hasFocus);
        }

    /**
     * Clears the selected and pressed states and resets the fixed background each time, so the
     * highlight comes only from a 1.06 scale over 120 ms and the text colors.
     */
    private void updateBackground(boolean isSelected){
        // Fundo fixo; destaque apenas por escala e cores.
        itemView.setSelected(false);
        itemView.setPressed(false);
        itemView.setBackgroundResource(R.drawable.channel_item_minimal_background);
        itemView.animate().scaleX(isSelected ? 1.06f : 1f).scaleY(isSelected ? 1.06f : 1f).setDuration(120).start();

        // Cores base
        int selectedIndexColor = ContextCompat.getColor(itemView.getContext(), android.R.color.white);
        int normalIndexColor = ContextCompat.getColor(itemView.getContext(), R.color.channel_category_index);
        itemIndex.setTextColor(isSelected ? selectedIndexColor : normalIndexColor);

        try {
            ColorStateList nameColors = ContextCompat.getColorStateList(itemView.getContext(), R.color.channel_row_primary_text);
            if (nameColors != null) itemPrimaryText.setTextColor(nameColors);
        } catch (Exception ignored) {}

        int normalSubColor = ContextCompat.getColor(itemView.getContext(), R.color.channel_category_subtext);
        itemSecondaryText.setTextColor(normalSubColor);

        // Qualidade / Contagem
        if (favorite) {
            itemCount.setTextColor(ContextCompat.getColor(itemView.getContext(), android.R.color.holo_red_light));
        } else {
            int arrowNormal = ContextCompat.getColor(itemView.getContext(), R.color.channel_status_arrow);
            itemCount.setTextColor(isSelected ? selectedIndexColor : arrowNormal);
        }
    }

        private String detectResolution(Channel channel) { return ""; }
    }
}

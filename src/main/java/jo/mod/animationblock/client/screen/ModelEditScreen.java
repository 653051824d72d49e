/*
 * A client-side editor screen for one model entity, named by entityId, whose settings arrive
 * through the constructor and live in plain fields while the screen is open. Widgets are never
 * edited in place: every toggle, list click or tab change updates a field and then calls
 * rebuildButtons, which first copies typed text from the edit boxes into fields, clears all
 * widgets and rebuilds the tab row plus the active tab's content. Closing the screen flushes the
 * boxes again and sends one UpdateModelEntityPayload with clamped values to the server. Other
 * buttons send their own payloads at once, and render draws headers and field labels at positions
 * that repeat the builders' layout arithmetic.
 */
package jo.mod.animationblock.client.screen;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;
import java.util.function.IntPredicate;
import java.util.function.IntSupplier;

import jo.mod.animationblock.entity.ModelEntity;
import jo.mod.animationblock.model.RuntimeModelDefinition;
import jo.mod.animationblock.model.RuntimeModelRegistry;
import jo.mod.animationblock.network.DeleteModelDefaultsPayload;
import jo.mod.animationblock.network.DeleteModelEntityPayload;
import jo.mod.animationblock.network.ResetHitboxPayload;
import jo.mod.animationblock.network.ResetModelEntityPayload;
import jo.mod.animationblock.network.SaveModelDefaultsPayload;
import jo.mod.animationblock.network.SetSkinModePayload;
import jo.mod.animationblock.network.UpdateModelEntityPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Only the active tab's widgets exist at any time; the values of the other tabs stay in the fields
 * below.
 */
public class ModelEditScreen extends Screen {

    // ── State ────────────────────────────────────────────────────────────────

    private enum Tab { MODEL, ANIMATIONS, WAYPOINTS, SOUNDS, SETTINGS }

    /**
     * Picks which builder rebuildButtons runs; a tab button only sets this and rebuilds.
     */
    private Tab activeTab = Tab.MODEL;

    /**
     * Network id of the edited entity, sent with the update, reset and delete payloads and used to
     * find the entity in the client level on the Settings tab.
     */
    private final int entityId;
    private final List<String> modelIds;

    /**
     * Model id, or "" after choosing "(nothing)"; applyChanges skips its send only when this is
     * null.
     */
    private String selectedModelId;
    /**
     * Main animation name; null or "" shows as "(none)" in the first Animations column.
     */
    private String selectedAnimationId;
    /**
     * "" selects the "(none)" row of the Proximity column.
     */
    private String selectedProximityAnimId;
    private float  proximityDistance;
    private int    transitionTicks;
    /**
     * -1 is "(random)"; 0 and up index the model's textureVariants, and texture list row i maps to
     * i - 1.
     */
    private int    selectedTextureIndex;
    /**
     * -2 is "(none)", -1 is "(random)", 0 and up index the sound variants, as produced by
     * optionToSoundIndex.
     */
    private int    selectedSoundIndex;
    private float  soundProximityDistance;
    /**
     * Fade-in and fade-out are edited through one box, so after a flush they hold the same value.
     */
    private int    soundFadeInTicks;
    private int    soundFadeOutTicks;
    private boolean soundLoop;
    private String selectedInteractionAnimId;
    /**
     * Same encoding as selectedSoundIndex.
     */
    private int    selectedInteractionSoundIndex;
    private float  walkSpeed;
    private float  rotationSpeed;
    private boolean pushable;
    /**
     * 0, 1 and 2 are shown as OFF, SOFT and HARD; the Settings tab may force it when the entity
     * has waypoints.
     */
    private int     collidable;
    private boolean knockbackEnabled;
    private boolean gravity;
    /**
     * interactionStop, proximityStop, interactionReverse and proximityReverse are rewritten from
     * moveTriggerMode and moveTriggerSource by every flush, so at most one of them is true when a
     * payload is built.
     */
    private boolean interactionStop;
    private int     interactionStopTicks;
    private int     moveTriggerTicks;
    private boolean interactionReverse;
    private boolean proximityStop;
    private boolean proximityReverse;
    /** true = custom ticks, false = auto (anim length) */
    private boolean interactionTimedMode;

    // Unified move-trigger: MODE (0=off,1=stop,2=only move) + SOURCE (0=interaction,1=proximity)
    private int moveTriggerMode;    // 0 = off, 1 = stop, 2 = only move
    /**
     * The ticks box on the Waypoints tab is created only while this is 0.
     */
    private int moveTriggerSource;  // 0 = interaction, 1 = proximity
    /**
     * Toggled on the Waypoints tab, labelled "Ping-Pong" when true and "Loop" when false.
     */
    private boolean waypointPingPong;

    /** Current folder in the model list ("" = root, "farm/" = inside farm, etc.) */
    private String currentFolder = "";
    /** Pending skin-mode override after a local change (-1 = not set). */
    private int pendingSkinMode = -1;

    // ── Widget references ────────────────────────────────────────────────────

    // Per-tab state
    private int modelPage, texPage, animPage, proxPage, interactAnimPage, soundPage, interactSoundPage;

    // Edit boxes (stored before rebuild so values are preserved)
    private EditBox distanceBox, transitionBox, soundDistBox, soundFadeBox;
    /**
     * Only the boxes built by the active tab are non-null; flushEditBoxes skips null ones, so a
     * field whose box is not shown keeps its last value.
     */
    private EditBox walkSpeedBox, rotationSpeedBox, interactionStopTicksBox, moveTriggerTicksBox;

    // Panel geometry (recomputed on resize)
    private int panelX, panelY, panelW, panelH;

    /**
     * PANEL_W and PANEL_H are upper bounds; init shrinks the panel to the screen size minus 20 px.
     */
    private static final int PANEL_W     = 310;
    private static final int PANEL_H     = 268;
    /**
     * These sizes drive both the builders and render, which recomputes the same positions from
     * them.
     */
    private static final int PAD         = 8;
    private static final int TAB_H       = 20;
    /**
     * ROW_H equals BTN_H, so list buttons sit directly under each other with no gap.
     */
    private static final int ROW_H       = 20;
    private static final int BTN_H       = 20;
    private static final int FIELD_H     = 16;
    private static final int SECTION_GAP = 6;

    // ── Constructor ──────────────────────────────────────────────────────────

    public ModelEditScreen(int entityId, List<String> modelIds,
                           String selectedModelId, String selectedAnimationId,
                           String proximityAnimId, float proximityDistance, int transitionTicks,
                           int textureIndex, int soundIndex,
                           float soundProximityDistance, int soundFadeInTicks, int soundFadeOutTicks,
                           boolean soundLoop,
                           String interactionAnimId, int interactionSoundIndex,
                           float walkSpeed, float rotationSpeed, boolean pushable, int collidable,
                           boolean knockbackEnabled, boolean gravity, boolean interactionStop,
                           int interactionStopTicks, int moveTriggerTicks,
                           boolean interactionReverse, boolean proximityStop, boolean proximityReverse,
                           boolean interactionTimedMode, boolean waypointPingPong) {
        // The constructor copies every initial value, then derives the move-trigger pair from the
        // four flags in fixed priority: interaction stop, proximity stop, interaction reverse,
        // proximity reverse. Example: proximityStop and interactionReverse both true give mode 1,
        // source 1, and the first flush then clears interactionReverse.
        super(Component.literal("Model Editor"));
        this.entityId                     = entityId;
        this.modelIds                     = new ArrayList<>(modelIds);
        this.selectedModelId              = selectedModelId;
        this.selectedAnimationId          = selectedAnimationId;
        this.selectedProximityAnimId      = proximityAnimId;
        this.proximityDistance            = proximityDistance;
        this.transitionTicks              = transitionTicks;
        this.selectedTextureIndex         = textureIndex;
        this.selectedSoundIndex           = soundIndex;
        this.soundProximityDistance       = soundProximityDistance;
        this.soundFadeInTicks             = soundFadeInTicks;
        this.soundFadeOutTicks            = soundFadeOutTicks;
        this.soundLoop                    = soundLoop;
        this.selectedInteractionAnimId    = interactionAnimId;
        this.selectedInteractionSoundIndex= interactionSoundIndex;
        this.walkSpeed                    = walkSpeed;
        this.rotationSpeed                = rotationSpeed;
        this.pushable                     = pushable;
        this.collidable                   = collidable;
        this.knockbackEnabled             = knockbackEnabled;
        this.gravity                      = gravity;
        this.interactionStop              = interactionStop;
        this.interactionStopTicks         = interactionStopTicks;
        this.moveTriggerTicks             = moveTriggerTicks;
        this.interactionReverse           = interactionReverse;
        this.proximityStop                = proximityStop;
        this.proximityReverse             = proximityReverse;
        this.interactionTimedMode         = interactionTimedMode;
        this.waypointPingPong             = waypointPingPong;
        // Derive unified mode from the booleans
        if (interactionStop) { moveTriggerMode = 1; moveTriggerSource = 0; }
        else if (proximityStop) { moveTriggerMode = 1; moveTriggerSource = 1; }
        else if (interactionReverse) { moveTriggerMode = 2; moveTriggerSource = 0; }
        else if (proximityReverse) { moveTriggerMode = 2; moveTriggerSource = 1; }
        else { moveTriggerMode = 0; moveTriggerSource = 0; }
    }

    /** Sync booleans from the unified moveTriggerMode/moveTriggerSource fields. */
    private void flushMoveTrigger() {
        // Example: mode 2 with source 1 leaves only proximityReverse true; mode 0 makes all four
        // false whatever the source.
        interactionStop    = (moveTriggerMode == 1) && (moveTriggerSource == 0);
        proximityStop      = (moveTriggerMode == 1) && (moveTriggerSource == 1);
        interactionReverse = (moveTriggerMode == 2) && (moveTriggerSource == 0);
        proximityReverse   = (moveTriggerMode == 2) && (moveTriggerSource == 1);
    }

    // ── init / layout ────────────────────────────────────────────────────────

    @Override
    protected void init() {
        // Each tab computes its own layout, so just set panel geometry here.
        panelW = Math.min(PANEL_W, this.width - 20);
        // Minecraft calls init when the screen opens and again on resize, so geometry and widgets
        // follow the window. Example: a 400 x 240 screen gives panelW 310, panelH min(268, 220) =
        // 220, panelX 45, panelY 10.
        panelH = Math.min(PANEL_H, this.height - 20);
        panelX = (this.width  - panelW) / 2;
        panelY = (this.height - panelH) / 2;
        rebuildButtons();
    }

    /**
     * Rebuilds the widgets from the current fields; through rebuildButtons it also captures typed
     * text first.
     */
    public void refresh() { rebuildButtons(); }

    @Override
    public void onClose() {
        // Typed text must reach the fields before applyChanges reads them, or edits made since the
        // last rebuild would be lost.
        flushEditBoxes();
        // The update is sent before the superclass closes the screen.
        applyChanges();
        super.onClose();
    }

    // ── Data helpers ─────────────────────────────────────────────────────────

    private List<String> getAnimations() {
        // With no model chosen the animation columns list only "(none)".
        return (selectedModelId != null && !selectedModelId.isEmpty())
                ? RuntimeModelRegistry.getAnimationNames(selectedModelId)
                : List.of();
    }

    private List<String> getTextureOptions() {
        // Row 0 "(random)" stands for texture index -1, so row i is variant i - 1; with no model
        // definition only "(random)" is listed.
        List<String> opts = new ArrayList<>();
        opts.add("(random)");
        RuntimeModelDefinition def = RuntimeModelRegistry.getModel(selectedModelId);
        if (def != null) for (var v : def.textureVariants()) opts.add(v.displayName());
        return opts;
    }

    private List<String> getSoundOptions() {
        // Rows 0 "(none)" and 1 "(random)" come before the model's sound variants.
        List<String> opts = new ArrayList<>();
        opts.add("(none)");
        opts.add("(random)");
        RuntimeModelDefinition def = RuntimeModelRegistry.getModel(selectedModelId);
        if (def != null) for (var v : def.soundVariants()) opts.add(v.displayName());
        return opts;
    }

    private int optionToSoundIndex(int i) {
        // Example: row 0 gives -2, row 1 gives -1, row 4 gives variant 2; the sound lists run the
        // same mapping for their highlight, so it matches what a click stores.
        return i == 0 ? -2 : (i == 1 ? -1 : i - 2);
    }

    // ── Flush edit box values into fields ────────────────────────────────────

    private void flushEditBoxes() {
        // A box is read only if the active tab built it; text that does not parse, such as "" or
        // "." in a filtered box, throws NumberFormatException and the field keeps its previous
        // value.
        if (distanceBox != null)        try { proximityDistance      = Float.parseFloat(distanceBox.getValue()); } catch (NumberFormatException ignored) {}
        if (transitionBox != null)      try { transitionTicks        = Integer.parseInt(transitionBox.getValue()); } catch (NumberFormatException ignored) {}
        if (soundDistBox != null)       try { soundProximityDistance = Float.parseFloat(soundDistBox.getValue()); } catch (NumberFormatException ignored) {}
        // The single fade box writes both fade-in and fade-out.
        if (soundFadeBox != null)       try { soundFadeInTicks = soundFadeOutTicks = Integer.parseInt(soundFadeBox.getValue()); } catch (NumberFormatException ignored) {}
        if (walkSpeedBox != null)       try { walkSpeed              = Float.parseFloat(walkSpeedBox.getValue()); } catch (NumberFormatException ignored) {}
        if (rotationSpeedBox != null)   try { rotationSpeed          = Float.parseFloat(rotationSpeedBox.getValue()); } catch (NumberFormatException ignored) {}
        if (interactionStopTicksBox != null) try { interactionStopTicks = Integer.parseInt(interactionStopTicksBox.getValue()); } catch (NumberFormatException ignored) {}
        if (moveTriggerTicksBox != null)     try { moveTriggerTicks     = Integer.parseInt(moveTriggerTicksBox.getValue()); } catch (NumberFormatException ignored) {}
        // Runs on every flush so the four move-trigger flags match the mode and source buttons
        // before any payload is built.
        flushMoveTrigger();
    }

    // ── Tab + content builder ────────────────────────────────────────────────

    private void rebuildButtons() {
        // The flush must come before clearWidgets; once the boxes are removed and their references
        // cleared, text typed into them is gone.
        flushEditBoxes();
        clearWidgets();

        // Clear edit box references (they'll be recreated as needed)
        distanceBox = transitionBox = soundDistBox = soundFadeBox = null;
        // Nulling the references keeps flushEditBoxes from reading boxes of a tab no longer shown;
        // the active tab's builder reassigns the ones it creates.
        walkSpeedBox = rotationSpeedBox = interactionStopTicksBox = moveTriggerTicksBox = null;

        // ── Tab row ───────────────────────────────────────────────────────
        Tab[] tabs      = Tab.values();
        // Labels are in the same order as the Tab values, so index i pairs each tab with its
        // label.
        String[] labels = { "Model", "Animations", "Waypoints", "Sounds", "Settings" };
        int tabGap = 3;
        // Five tabs share the panel width minus four 3 px gaps; at panelW 310 each is (310 - 12) /
        // 5 = 59 px.
        int tabW   = (panelW - tabGap * (tabs.length - 1)) / tabs.length;
        int tabY   = panelY + PAD;
        for (int i = 0; i < tabs.length; i++) {
            final Tab t = tabs[i];
            boolean active = (t == activeTab);
            // The active tab is marked only by square brackets around its label.
            String lbl = active ? "[" + labels[i] + "]" : labels[i];
            addRenderableWidget(Button.builder(Component.literal(lbl), btn -> {
                activeTab = t;
                rebuildButtons();
            }).bounds(panelX + i * (tabW + tabGap), tabY, tabW, BTN_H).build());
        }

        // ── Content area ─────────────────────────────────────────────────
        int contentY = tabY + TAB_H + 14; // leave room for column headers rendered in render()
        // contentY leaves 14 px under the tab row for the headers render draws at contentY - 10;
        // innerH is the height left. With panelH 268, contentY is panelY + 42 and innerH is 218.
        int innerH   = panelY + panelH - contentY - PAD;

        // Exactly one builder runs; each adds its own widgets and assigns only its own edit boxes.
        switch (activeTab) {
            case MODEL      -> buildModelTab(contentY, innerH);
            case ANIMATIONS -> buildAnimationsTab(contentY, innerH);
            case WAYPOINTS  -> buildWaypointsTab(contentY, innerH);
            case SOUNDS     -> buildSoundsTab(contentY, innerH);
            case SETTINGS   -> buildSettingsTab(contentY, innerH);
        }
    }

    // ── Items-per-page helper ────────────────────────────────────────────────

    private int ippForList(int innerH, int fieldRows) {
        // Rows left for list items after reserving the nav row and, when fieldRows > 0, that many
        // field rows. Example: innerH 218, fieldRows 1 gives reserve (16 + 6) + 20 + 2 = 44 and
        // (218 - 44) / 20 = 8 rows; the result is never below 3.
        int reserve = fieldRows > 0 ? (FIELD_H + SECTION_GAP) * fieldRows + BTN_H + 2 : BTN_H + 4;
        return Math.max(3, (innerH - reserve) / ROW_H);
    }

    // ── MODEL tab: two-column (model left, texture right) ───────────────────

    private void buildModelTab(int contentY, int innerH) {
        int gap  = SECTION_GAP;
        // Two equal columns split by SECTION_GAP: (310 - 6) / 2 = 152 px each.
        int colW = (panelW - gap) / 2;
        int ipp  = ippForList(innerH, 1);

        int col1X = panelX;
        int col2X = panelX + colW + gap;

        // Parallel lists: modelOpts holds the labels, modelEntryIds what each row stands for, ""
        // for "(nothing)", "__back__" for the parent link, "__folder__" plus a name for a
        // sub-folder, or a model id; row i of one matches row i of the other.
        List<String> modelOpts = new ArrayList<>(), modelEntryIds = new ArrayList<>();
        modelOpts.add("(nothing)");
        modelEntryIds.add("");
        // Back entry when inside a sub-folder
        if (!currentFolder.isEmpty()) {
            // Added only below the root, which has no parent.
            modelOpts.add("[..]");
            modelEntryIds.add("__back__");
        }
        // Sub-folder entries
        for (String sub : RuntimeModelRegistry.getSubFolders(currentFolder)) {
            modelOpts.add("[" + sub + "]");
            modelEntryIds.add("__folder__" + sub);
        }
        // Models in the current folder
        for (String id : RuntimeModelRegistry.getModelIdsInFolder(currentFolder)) {
            // The label drops the current folder's length from the front of the id, so in folder
            // "farm/" the id "farm/cow" shows as "cow".
            String displayName = id.substring(currentFolder.length());
            modelOpts.add(displayName);
            modelEntryIds.add(id);
        }

        // Clicks branch on the entry kind; folder moves reset modelPage to 0 so the new folder
        // opens at its first page.
        buildList(col1X, contentY, colW, ipp, modelOpts, modelOpts::get,
                i -> modelEntryIds.get(i).equals(selectedModelId),
                i -> {
                    String entry = modelEntryIds.get(i);
                    if (entry.equals("__back__")) {
                        // Navigate to parent folder
                        int slash = currentFolder.lastIndexOf('/', currentFolder.length() - 2);
                        // The search starts before the trailing slash to find the parent's slash.
                        // Example: "farm/animals/" finds index 4 and gives "farm/"; "farm/" finds
                        // -1 and gives the root "".
                        currentFolder = slash < 0 ? "" : currentFolder.substring(0, slash + 1);
                        modelPage = 0;
                        rebuildButtons();
                    } else if (entry.startsWith("__folder__")) {
                        // Enter sub-folder
                        currentFolder = currentFolder + entry.substring("__folder__".length()) + "/";
                        modelPage = 0;
                        rebuildButtons();
                    } else if (!entry.equals(selectedModelId)) {
                        // Switching models clears choices tied to the old model: animation "",
                        // texture -1 (random), sound -2 (none), and returns the dependent lists to
                        // page 0; the proximity and interaction choices keep their values.
                        selectedModelId         = entry;
                        selectedAnimationId     = "";
                        selectedTextureIndex    = -1;
                        selectedSoundIndex      = -2;
                        interactSoundPage = interactAnimPage = soundPage = texPage = proxPage = animPage = 0;
                        rebuildButtons();
                    } else {
                        // Clicking the already-selected model only rebuilds.
                        rebuildButtons();
                    }
                },
                () -> modelPage, v -> modelPage = v);

        // Choosing a texture stores row - 1 and drops pendingSkinMode, so the skin lookup reads
        // the file again for the new texture.
        List<String> texOpts = getTextureOptions();
        buildList(col2X, contentY, colW, ipp, texOpts, texOpts::get,
                i -> (i - 1) == selectedTextureIndex,
                i -> { selectedTextureIndex = i - 1; pendingSkinMode = -1; rebuildButtons(); },
                () -> texPage, v -> texPage = v);

        // ── Skin mode cycle button (below texture list) ────────────────────
        // The texture list takes ipp rows + 1 nav row.  Place the button below.
        int skinBtnY = contentY + ipp * ROW_H + 2 + BTN_H + 4;
        // skinBtnY puts the button under the texture list's nav row, which sits at contentY + ipp
        // * ROW_H + 2, plus BTN_H + 4; with ipp 8 that is contentY + 186.
        SkinVariantInfo skinInfo = resolveSelectedSkinVariant();
        if (skinInfo != null) {
            // Captured for the click handler, which computes the next mode from it.
            int currentMode = skinInfo.mode;
            // Only modes 1 and 2 get their own label; any other value reads "No convert".
            String label 
            		= switch (currentMode) {
            			case 2	-> "Skin: Wide -> Slim";
            			case 1	-> "Skin: Slim -> Wide";
            			default	-> "Skin: No convert";
            		};
            
            
            addRenderableWidget(Button.builder(Component.literal(label), btn -> {
                // Cycles 0 → 1 → 2 → 0, sends the new mode for this skin file to the server and
                // keeps it in pendingSkinMode so the rebuilt button shows it without reading the
                // sidecar again.
                int nextMode = (currentMode + 1) % 3;
                PacketDistributor.sendToServer(new SetSkinModePayload(
                        skinInfo.modelFolderId, skinInfo.skinFilename, nextMode));
                pendingSkinMode = nextMode;
                rebuildButtons();
            }).bounds(col2X, skinBtnY, colW, BTN_H).build());
        } else {
            // With no convertible skin selected, a pending value is dropped so it cannot carry
            // over to a later texture.
            pendingSkinMode = -1;
        }
    }

    /** Holds resolved skin-variant info for the currently selected texture. */
    private record SkinVariantInfo(String modelFolderId, String skinFilename, int mode) {}

    /** Returns skin-variant info if the selected texture is a converted skin ("c_" prefix), else null. */
    private SkinVariantInfo resolveSelectedSkinVariant() {
        // Null for no model, an unknown model, the "(random)" texture (-1), an index past the
        // variant list, or a file name without the "c_" prefix; only non-null results get a
        // button.
        if (selectedModelId == null || selectedModelId.isEmpty()) return null;
        RuntimeModelDefinition def = RuntimeModelRegistry.getModel(selectedModelId);
        if (def == null) return null;
        int variantIdx = selectedTextureIndex;
        if (variantIdx < 0 || variantIdx >= def.textureVariants().size()) return null;
        RuntimeModelDefinition.TextureVariant variant = def.textureVariants().get(variantIdx);
        String fname = variant.file().getFileName().toString();
        if (!fname.startsWith("c_")) return null;
        // Strips the prefix: "c_steve.png" becomes "steve.png", the name passed to resolveSkinPath
        // and SetSkinModePayload.
        String skinFilename = fname.substring(2);
        // A pending mode from a click just made wins over the sidecar file.
        String modelFolderId = selectedModelId;
        // Prefer the pending value if we just changed it
        if (pendingSkinMode >= 0) return new SkinVariantInfo(modelFolderId, skinFilename, pendingSkinMode);
        // Otherwise read the sidecar file next to the skin
        Path skinPath = RuntimeModelRegistry.resolveSkinPath(modelFolderId, skinFilename);
        // Mode stays 0 when the skin path is null or not a file, when no sidecar exists, or when
        // its text does not parse.
        int mode = 0;
        if (skinPath != null && Files.isRegularFile(skinPath)) {
            // The sidecar's name replaces the skin's last extension: "steve.png" gives
            // "steve.skin_mode" in the same directory.
            Path sidecar = skinPath.resolveSibling(
                    skinFilename.replaceAll("\\.[^.]+$", "") + ".skin_mode");
            if (Files.isRegularFile(sidecar)) {
                // The whole file is trimmed and parsed as an int; any I/O or number failure is
                // caught and mode stays 0.
                try { mode = Integer.parseInt(Files.readString(sidecar).trim()); }
                catch (Exception ignored) {}
            }
        }
        return new SkinVariantInfo(modelFolderId, skinFilename, mode);
    }

    // ── ANIMATIONS tab ───────────────────────────────────────────────────────

    private void buildAnimationsTab(int contentY, int innerH) {
        int gap  = 4;
        // Three columns with 4 px gaps: (310 - 8) / 3 = 100 px each.
        int colW = (panelW - gap * 2) / 3;
        int ipp  = ippForList(innerH, 1);

        int col1X = panelX;
        int col2X = panelX + colW + gap;
        int col3X = panelX + (colW + gap) * 2;

        // Column 1: Normal animation
        List<String> anims = new ArrayList<>();
        // "(none)" comes first, and all three columns use this list's names in the same order.
        anims.add("(none)");
        anims.addAll(getAnimations());
        // Column 1 highlights "(none)" when the id is null or empty; choosing "(none)" stores "".
        buildList(col1X, contentY, colW, ipp, anims, anims::get,
                i -> anims.get(i).equals(selectedAnimationId)
                        || ((selectedAnimationId == null || selectedAnimationId.isEmpty())
                                && anims.get(i).equals("(none)")),
                i -> { selectedAnimationId = anims.get(i).equals("(none)") ? "" : anims.get(i); rebuildButtons(); },
                () -> animPage, v -> animPage = v);

        // Column 2: Proximity animation
        List<String> proxOpts = new ArrayList<>(anims);
        // Row 0 "(none)" is highlighted when the proximity id is empty, and choosing it stores "".
        buildList(col2X, contentY, colW, ipp, proxOpts, proxOpts::get,
                i -> i == 0 ? selectedProximityAnimId.isEmpty()
                        : proxOpts.get(i).equals(selectedProximityAnimId),
                i -> { selectedProximityAnimId = i == 0 ? "" : proxOpts.get(i); rebuildButtons(); },
                () -> proxPage, v -> proxPage = v);

        // Column 3: Interaction animation
        List<String> iaOpts = new ArrayList<>(anims);
        // Same rules as the proximity column, for the interaction animation.
        buildList(col3X, contentY, colW, ipp, iaOpts, iaOpts::get,
                i -> i == 0 ? selectedInteractionAnimId.isEmpty()
                        : iaOpts.get(i).equals(selectedInteractionAnimId),
                i -> { selectedInteractionAnimId = i == 0 ? "" : iaOpts.get(i); rebuildButtons(); },
                () -> interactAnimPage, v -> interactAnimPage = v);

        // ── Bottom rows: proximity distance + transition, then interaction timing ──
        // The list used (ipp + 1 nav) rows of ROW_H starting at contentY.
        // Leave a gap, then place the two fields.
        int row1Y = contentY + ipp * ROW_H + BTN_H + SECTION_GAP + 4;
        // Row 1 sits below the nav row at contentY + ipp * 20 + 20 + 6 + 4, so contentY + 190 with
        // ipp 8; row 2 is one field height and a gap lower. render repeats the row1Y formula for
        // the labels, so both must change together.
        int row2Y = row1Y + FIELD_H + SECTION_GAP;
        // Each half starts at panelX or panelX + halfW (147 at panelW 310); boxes sit 90 px into
        // their half, leaving room for the labels render draws at the half's left edge.
        int halfW  = panelW / 2 - 8;
        int fieldW = 50;
        int labelOffset = 90;

        distanceBox = addRenderableWidget(new EditBox(font,
                panelX + labelOffset, row1Y, fieldW, FIELD_H, Component.literal("ProxDist")));
        distanceBox.setValue(String.valueOf(proximityDistance));
        // Accepts digits with at most one dot, including "" and ".", so a minus sign can't be
        // typed; text that doesn't parse is left to flushEditBoxes, which keeps the old value.
        distanceBox.setFilter(s -> s.matches("[0-9]*\\.?[0-9]*"));

        transitionBox = addRenderableWidget(new EditBox(font,
                panelX + halfW + labelOffset, row1Y, fieldW, FIELD_H, Component.literal("Transition")));
        transitionBox.setValue(String.valueOf(transitionTicks));
        // Digits only.
        transitionBox.setFilter(s -> s.matches("[0-9]*"));

        // Interaction timing: mode button, plus a ticks box in custom mode
        int halfW2 = panelW / 2 - 2;
        // Toggles between a custom tick count and automatic length.
        addRenderableWidget(Button.builder(
                Component.literal("Interact anim length: " + (interactionTimedMode ? "Custom" : "Auto")),
                btn -> { interactionTimedMode = !interactionTimedMode; rebuildButtons(); })
                .bounds(panelX, row2Y, halfW2, BTN_H).build());

        // The ticks box exists only in custom mode; in auto mode interactionStopTicks keeps its
        // last value and is still sent.
        if (interactionTimedMode) {
            interactionStopTicksBox = addRenderableWidget(new EditBox(font,
                    panelX + halfW2 + 4, row2Y, halfW2, BTN_H, Component.literal("Ticks")));
            interactionStopTicksBox.setValue(String.valueOf(interactionStopTicks));
            interactionStopTicksBox.setFilter(s -> s.matches("[0-9]*"));
        }
    }

    // ── WAYPOINTS tab ────────────────────────────────────────────────────────

    private void buildWaypointsTab(int contentY, int innerH) {
        // ── Fields row: walk speed + rotation speed ──────────────────────
        int row1Y  = contentY;
        // Half width minus 2, so 153 px at panelW 310.
        int halfW2 = panelW / 2 - 2;
        int labelOffset = 90;
        int fieldW = 50;
        // Same layout as the Animations fields: the box sits 90 px into its half and render draws
        // the label at contentY + 2.
        walkSpeedBox = addRenderableWidget(new EditBox(font,
                panelX + labelOffset, row1Y, fieldW, FIELD_H, Component.literal("WalkSpeed")));
        walkSpeedBox.setValue(String.valueOf(walkSpeed));
        walkSpeedBox.setFilter(s -> s.matches("[0-9]*\\.?[0-9]*"));

        int halfW = panelW / 2 - 8;
        rotationSpeedBox = addRenderableWidget(new EditBox(font,
                panelX + halfW + labelOffset, row1Y, fieldW, FIELD_H, Component.literal("RotSpeed")));
        rotationSpeedBox.setValue(String.valueOf(rotationSpeed));
        rotationSpeedBox.setFilter(s -> s.matches("[0-9]*\\.?[0-9]*"));

        // ── Pingpong ──────────────────────────────────────────────────────
        int row2Y  = row1Y + FIELD_H + SECTION_GAP + 2;
        // Full-width toggle between ping-pong and loop.
        addRenderableWidget(Button.builder(
                Component.literal("Waypoints: " + (waypointPingPong ? "Ping-Pong" : "Loop")),
                btn -> { waypointPingPong = !waypointPingPong; rebuildButtons(); })
                .bounds(panelX, row2Y, panelW, BTN_H).build());

        // ── Move trigger: unified mode + source row ──────────────────────
        int row3Y = row2Y + BTN_H + 4;
        // Clicking the mode button cycles 0 → 1 → 2 → 0; the four flags follow at the flush inside
        // the rebuild.
        String modeText = switch (moveTriggerMode) {
            case 1 -> "Stop moving on:";
            case 2 -> "Only move on:";
            default -> "No stopping";
        };
        // Split the row: mode button | source button | ticks box
        int rightW = panelW - halfW2 - 4;
        // The row splits into the mode button (halfW2) and a right part divided about 70/30
        // between source button and ticks box. Example at panelW 310: halfW2 153, rightW 153, srcW
        // 153 * 7 / 10 - 2 = 105, trigTicksW 46.
        int srcW = rightW * 7 / 10 - 2;
        int trigTicksW = rightW - srcW - 2;

        addRenderableWidget(Button.builder(
                Component.literal(modeText),
                btn -> { moveTriggerMode = (moveTriggerMode + 1) % 3; rebuildButtons(); })
                .bounds(panelX, row3Y, halfW2, BTN_H).build());
        String sourceLabel = moveTriggerSource == 0 ? "Interaction" : "Proximity";
        // 1 - source flips between 0 and 1.
        addRenderableWidget(Button.builder(
                Component.literal(sourceLabel),
                btn -> { moveTriggerSource = 1 - moveTriggerSource; rebuildButtons(); })
                .bounds(panelX + halfW2 + 4, row3Y, srcW, BTN_H).build());

        // The ticks box exists only for the interaction source; with proximity,
        // moveTriggerTicksBox stays null and moveTriggerTicks keeps its value.
        if (moveTriggerSource == 0) {
            moveTriggerTicksBox = addRenderableWidget(new EditBox(font,
                    panelX + halfW2 + 4 + srcW + 2, row3Y, trigTicksW, BTN_H, Component.literal("Ticks")));
            moveTriggerTicksBox.setValue(String.valueOf(moveTriggerTicks));
            moveTriggerTicksBox.setFilter(s -> s.matches("[0-9]*"));
        }
    }

    // ── SOUNDS tab: two columns + fields row ─────────────────────────────────

    private void buildSoundsTab(int contentY, int innerH) {
        int gap  = SECTION_GAP;
        int colW = (panelW - gap) / 2;
        // Reserve space for sound distance + fade fields + loop toggle
        int fieldsReserve = (FIELD_H * 2) + BTN_H;
        // A fixed 52 px reserve (two field heights plus a button) instead of ippForList; with
        // innerH 218 that gives (218 - 52) / 20 = 8 rows. render repeats this formula to place the
        // labels.
        int ipp = Math.max(3, (innerH - fieldsReserve) / ROW_H);

        int col1X = panelX;
        int col2X = panelX + colW + gap;

        // Column 1: Main sound
        List<String> soundOpts = getSoundOptions();
        // Both sound columns share soundOpts and the same mapping but keep separate page counters.
        buildList(col1X, contentY, colW, ipp, soundOpts, soundOpts::get,
                i -> optionToSoundIndex(i) == selectedSoundIndex,
                i -> { selectedSoundIndex = optionToSoundIndex(i); rebuildButtons(); },
                () -> soundPage, v -> soundPage = v);

        // Column 2: Interaction sound
        buildList(col2X, contentY, colW, ipp, soundOpts, soundOpts::get,
                i -> optionToSoundIndex(i) == selectedInteractionSoundIndex,
                i -> { selectedInteractionSoundIndex = optionToSoundIndex(i); rebuildButtons(); },
                () -> interactSoundPage, v -> interactSoundPage = v);

        // ── Sound distance + fade + loop ──────────────────────────────
        int fieldY = contentY + ipp * ROW_H + BTN_H + SECTION_GAP + 2;
        // Thirds of the panel, 103 px at panelW 310, with 57 px boxes: the distance box 46 px into
        // the first third, the fade box 36 px into the second, labels drawn by render at each
        // third's left edge, and the loop toggle filling the last third.
        int third  = panelW / 3;
        int fieldW = third - 46;

        soundDistBox = addRenderableWidget(new EditBox(font,
                panelX + 46, fieldY, fieldW, FIELD_H, Component.literal("SndDist")));
        soundDistBox.setValue(String.valueOf(soundProximityDistance));
        soundDistBox.setFilter(s -> s.matches("[0-9]*\\.?[0-9]*"));

        soundFadeBox = addRenderableWidget(new EditBox(font,
                panelX + third + 36, fieldY, fieldW, FIELD_H, Component.literal("Fade")));
        // Shows the fade-in value; a flush writes it to both fade fields.
        soundFadeBox.setValue(String.valueOf(soundFadeInTicks));
        soundFadeBox.setFilter(s -> s.matches("[0-9]*"));

        addRenderableWidget(Button.builder(
                Component.literal("Loop: " + (soundLoop ? "ON" : "OFF")),
                btn -> { soundLoop = !soundLoop; rebuildButtons(); })
                .bounds(panelX + third * 2, fieldY, third, BTN_H).build());
    }

    // ── SETTINGS tab: two columns of toggle/action buttons ──────────────────

    private void buildSettingsTab(int contentY, int innerH) {
        int gap = 8;
        // Two 151 px columns with an 8 px gap at panelW 310.
        int colW = (panelW - gap) / 2;
        int btnW   = colW;

        // Left column: toggle buttons
        int y = contentY;
        int lx = panelX;

        addRenderableWidget(Button.builder(
                Component.literal("Pushable: " + (pushable ? "ON" : "OFF")),
                btn -> { pushable = !pushable; rebuildButtons(); })
                .bounds(lx, y, btnW, BTN_H).build());
        y += BTN_H;

        // Collidable: lock to OFF when waypoints exist and not gravity
        Minecraft mc = Minecraft.getInstance();
        // Finds the edited entity among ModelEntity instances in the player's bounding box grown
        // by 128 blocks, matched by entityId; without a level, or when no match is found,
        // hasWaypoints is false and no lock applies.
        ModelEntity screenEntity = mc.level != null
                ? mc.level.getEntitiesOfClass(
                        ModelEntity.class,
                        mc.player.getBoundingBox().inflate(128),
                        e -> e.getId() == entityId)
                    .stream().findFirst().orElse(null)
                : null;
        boolean hasWaypoints = screenEntity != null && screenEntity.getWaypointCount() > 0;
        // With waypoints and gravity off, collidable is forced to 0; with waypoints and gravity
        // on, 0 is raised to 1 while 1 and 2 stay. The field itself changes, so the forced value
        // is sent on close.
        if (hasWaypoints && !gravity) {
            collidable = 0; // waypoint mode without gravity = always OFF
        } else if (hasWaypoints && gravity && collidable == 0) {
            collidable = 1; // forced to SOFT when gravity ON with waypoints
        }
        // With waypoints the button is disabled, so the forced value cannot be cycled.
        boolean collidableLocked = hasWaypoints;
        Button collidableBtn = Button.builder(
                Component.literal("Collidable: " + (collidable == 0 ? "OFF" : collidable == 1 ? "SOFT" : "HARD")),
                btn -> {
                    // Cycles 0 → 1 → 2 → 0.
                    collidable = (collidable + 1) % 3;
                    if (hasWaypoints && gravity && collidable == 0) collidable = 1; // skip OFF, go to SOFT
                    rebuildButtons();
                }).bounds(lx, y, btnW, BTN_H).build();
        collidableBtn.active = !collidableLocked;
        addRenderableWidget(collidableBtn);
        y += BTN_H;

        addRenderableWidget(Button.builder(
                Component.literal("Knockback: " + (knockbackEnabled ? "ON" : "OFF")),
                btn -> { knockbackEnabled = !knockbackEnabled; rebuildButtons(); })
                .bounds(lx, y, btnW, BTN_H).build());
        y += BTN_H;

        // Gravity: locked OFF when no waypoints exist and collidable is OFF
        boolean gravityLocked = !hasWaypoints && collidable == 0;
        // Locked when there are no waypoints and collidable is 0: the button is disabled and reads
        // OFF, while the gravity field keeps its value and is sent as it is.
        Button gravBtn = Button.builder(
                Component.literal("Gravity: " + (gravityLocked ? "OFF" : (gravity ? "ON" : "OFF"))),
                btn -> { gravity = !gravity; rebuildButtons(); })
                .bounds(lx, y, btnW, BTN_H).build();
        gravBtn.active = !gravityLocked;
        addRenderableWidget(gravBtn);
        y += BTN_H + 4;

        // Save defaults + Delete defaults
        addRenderableWidget(Button.builder(Component.literal("Save as Default"), btn -> {
            // Typed text is captured first, as onClose does.
            flushEditBoxes(); // ensure typed values are captured before saving
            // Needs a non-empty model id; otherwise the click does nothing.
            if (selectedModelId != null && !selectedModelId.isEmpty()) {
                // Same values and clamps as applyChanges, keyed by model id instead of entity id;
                // the argument order must match the payload's constructor order.
                PacketDistributor.sendToServer(new SaveModelDefaultsPayload(
                        selectedModelId,
                        selectedAnimationId != null ? selectedAnimationId : "",
                        selectedProximityAnimId != null ? selectedProximityAnimId : "",
                        Math.max(0.1f, proximityDistance),
                        Math.max(0, transitionTicks),
                        selectedTextureIndex,
                        selectedSoundIndex,
                        Math.max(0.1f, soundProximityDistance),
                        Math.max(1, soundFadeInTicks),
                        Math.max(1, soundFadeOutTicks),
                        soundLoop,
                        selectedInteractionAnimId != null ? selectedInteractionAnimId : "",
                        selectedInteractionSoundIndex,
                        Math.max(0.01f, walkSpeed),
                        Math.max(0.1f, rotationSpeed),
                        pushable, collidable, knockbackEnabled, gravity,
                        interactionStop, Math.max(1, interactionStopTicks), Math.max(1, moveTriggerTicks), interactionReverse,
                        proximityStop, proximityReverse, interactionTimedMode, waypointPingPong));
            }
        }).bounds(lx, y, btnW, BTN_H).build());
        y += BTN_H;

        // Removes the stored defaults for the selected model; does nothing with no model.
        addRenderableWidget(Button.builder(Component.literal("Delete Default"), btn -> {
            if (selectedModelId != null && !selectedModelId.isEmpty()) {
                PacketDistributor.sendToServer(new DeleteModelDefaultsPayload(selectedModelId));
            }
        }).bounds(lx, y, btnW, BTN_H).build());

        // Right column: entity actions
        int rx = panelX + colW + gap;
        int ry = contentY;
        int rbW = colW;

        // The byte picks which reset the server applies: 0, 1 and 2 for the scale, rotation and
        // position buttons.
        addRenderableWidget(Button.builder(Component.literal("Reset Scale"), btn ->
                PacketDistributor.sendToServer(new ResetModelEntityPayload(entityId, (byte) 0)))
                .bounds(rx, ry, rbW, BTN_H).build());
        ry += BTN_H;
        addRenderableWidget(Button.builder(Component.literal("Reset Rotation"), btn ->
                PacketDistributor.sendToServer(new ResetModelEntityPayload(entityId, (byte) 1)))
                .bounds(rx, ry, rbW, BTN_H).build());
        ry += BTN_H;
        addRenderableWidget(Button.builder(Component.literal("Reset Position"), btn ->
                PacketDistributor.sendToServer(new ResetModelEntityPayload(entityId, (byte) 2)))
                .bounds(rx, ry, rbW, BTN_H).build());
        ry += BTN_H;
        // Hitbox reset has its own payload rather than a fourth byte code.
        addRenderableWidget(Button.builder(Component.literal("Reset Hitbox"), btn ->
                PacketDistributor.sendToServer(new ResetHitboxPayload(entityId)))
                .bounds(rx, ry, rbW, BTN_H).build());
        ry += BTN_H + 4;

        addRenderableWidget(Button.builder(Component.literal("Delete Entity"), btn -> {
            PacketDistributor.sendToServer(new DeleteModelEntityPayload(entityId));
            // Calls Screen.onClose directly, not this class's onClose, so after the delete is sent
            // no flush or UpdateModelEntityPayload follows.
            super.onClose();
        }).bounds(rx, ry, rbW, BTN_H).build());
    }

    // ── Generic paged-list builder ───────────────────────────────────────────

    private void buildList(int x, int y, int colW, int ipp,
                           List<?> items, IntFunction<String> label,
                           IntPredicate selected, IntConsumer onClick,
                           IntSupplier pageGet, IntConsumer pageSet) {
        int total  = items.size();
        // pages is total / ipp rounded up, at least 1. Example: 20 items with ipp 8 give 3 pages
        // starting at 0, 8 and 16.
        int pages  = Math.max(1, (total + ipp - 1) / ipp);
        // The stored page is clamped to the last page and written back, so a list that shrank, for
        // example after a model change, does not start past its end.
        int page   = Math.min(pageGet.getAsInt(), pages - 1);
        pageSet.accept(page);
        int start  = page * ipp;

        // Buttons are placed by position within the page; a short last page leaves empty slots.
        for (int i = start; i < Math.min(total, start + ipp); i++) {
            final int idx = i;
            // The predicate and onClick get the absolute item index, not the row on the page.
            boolean sel = selected.test(i);
            addRenderableWidget(Button.builder(
                    Component.literal((sel ? "> " : "  ") + label.apply(i)),
                    btn -> onClick.accept(idx))
                    .bounds(x, y + (i - start) * ROW_H, colW, BTN_H).build());
        }

        // Navigation row
        int navY   = y + ipp * ROW_H + 2;
        // The nav row sits at y + ipp * ROW_H + 2 whatever the item count, so the fields below can
        // be placed from ipp alone.
        int halfW  = colW / 2 - 2;
        addRenderableWidget(Button.builder(Component.literal("<"), btn -> {
            // The handlers use the page captured at build time; clicking past either end does
            // nothing and does not rebuild.
            if (page > 0) { pageSet.accept(page - 1); rebuildButtons(); }
        }).bounds(x, navY, halfW, BTN_H).build());
        addRenderableWidget(Button.builder(Component.literal(">"), btn -> {
            if (page + 1 < pages) { pageSet.accept(page + 1); rebuildButtons(); }
        }).bounds(x + colW / 2 + 2, navY, halfW, BTN_H).build());
    }

    // ── Apply changes (packet) ───────────────────────────────────────────────

    private void applyChanges() {
        // Only a null model id skips the send; "" from "(nothing)" is sent.
        if (selectedModelId == null) return;
        // Clamps: distances at least 0.1, transition at least 0, fade and tick counts at least 1,
        // walk speed at least 0.01, rotation speed at least 0.1; the fields themselves keep the
        // unclamped values.
        PacketDistributor.sendToServer(new UpdateModelEntityPayload(
                entityId,
                selectedModelId,
                selectedAnimationId != null ? selectedAnimationId : "",
                selectedProximityAnimId != null ? selectedProximityAnimId : "",
                Math.max(0.1f, proximityDistance),
                Math.max(0, transitionTicks),
                selectedTextureIndex,
                selectedSoundIndex,
                Math.max(0.1f, soundProximityDistance),
                Math.max(1, soundFadeInTicks),
                Math.max(1, soundFadeOutTicks),
                soundLoop,
                selectedInteractionAnimId != null ? selectedInteractionAnimId : "",
                selectedInteractionSoundIndex,
                Math.max(0.01f, walkSpeed),
                Math.max(0.1f, rotationSpeed),
                pushable,
                collidable,
                knockbackEnabled,
                gravity,
                interactionStop,
                Math.max(1, interactionStopTicks),
                Math.max(1, moveTriggerTicks),
                interactionReverse,
                proximityStop,
                proximityReverse,
                interactionTimedMode,
                waypointPingPong
        ));
    }

    // ── Rendering ────────────────────────────────────────────────────────────

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Background first, then widgets through super.render, then headers and labels on top.
        renderBackground(g, mouseX, mouseY, partialTick);
        super.render(g, mouseX, mouseY, partialTick);

        int tabY    = panelY + PAD;
        // Must match contentY in rebuildButtons, or the headers drift from the lists.
        int contentY = tabY + TAB_H + 14;

        // Column / section headers per tab
        switch (activeTab) {
            case MODEL -> {
                int gap  = SECTION_GAP;
                int colW = (panelW - gap) / 2;
                // Headers sit at contentY - 10, inside the 14 px gap left under the tabs.
                g.drawCenteredString(font, "Model",   panelX + colW / 2,              contentY - 10, 0xAAAAAA);
                g.drawCenteredString(font, "Texture", panelX + colW + gap + colW / 2, contentY - 10, 0xAAAAAA);
            }
            case ANIMATIONS -> {
                int gap  = 4;
                int colW = (panelW - gap * 2) / 3;
                g.drawCenteredString(font, "Animation",  panelX + colW / 2,                contentY - 10, 0xAAAAAA);
                g.drawCenteredString(font, "Proximity",  panelX + colW + gap + colW / 2,   contentY - 10, 0xAAAAAA);
                g.drawCenteredString(font, "Interact",   panelX + (colW + gap) * 2 + colW / 2, contentY - 10, 0xAAAAAA);
                // Labels for the fields
                int ipp = ippForList(panelY + panelH - contentY - PAD, 1);
                // Repeats buildAnimationsTab's ipp and row1Y so the labels line up with the boxes;
                // +4 moves the text down within the field row.
                int row1Y = contentY + ipp * ROW_H + BTN_H + SECTION_GAP + 4;
                int halfW  = panelW / 2 - 8;
                g.drawString(font, "Prox dist:", panelX,          row1Y + 4, 0xAAAAAA, false);
                g.drawString(font, "Transition:", panelX + halfW,  row1Y + 4, 0xAAAAAA, false);
            }
            case SOUNDS -> {
                int gap  = SECTION_GAP;
                int colW = (panelW - gap) / 2;
                g.drawCenteredString(font, "Main Sound",        panelX + colW / 2,                contentY - 10, 0xAAAAAA);
                g.drawCenteredString(font, "Interact Sound",    panelX + colW + gap + colW / 2,   contentY - 10, 0xAAAAAA);
                // Sound dist / fade labels
                int innerH = panelY + panelH - contentY - PAD;
                int fieldsRes = FIELD_H * 2 + BTN_H;
                int ipp = Math.max(3, (innerH - fieldsRes) / ROW_H);
                // Repeats buildSoundsTab's reserve and fieldY to place the distance and fade
                // labels.
                int fieldY = contentY + ipp * ROW_H + BTN_H + SECTION_GAP + 2;
                int third  = panelW / 3;
                g.drawString(font, "Snd dist:", panelX,          fieldY + 4, 0xAAAAAA, false);
                g.drawString(font, "Fade:",     panelX + third,  fieldY + 4, 0xAAAAAA, false);
            }
            // Speed labels at contentY + 2, left of the boxes that start 90 px into each half; the
            // Settings tab draws nothing here.
            case WAYPOINTS -> {
                // Labels for speed fields
                int halfW  = panelW / 2 - 8;
                g.drawString(font, "Walk speed:", panelX,         contentY + 2, 0xAAAAAA, false);
                g.drawString(font, "Rot speed:", panelX + halfW,  contentY + 2, 0xAAAAAA, false);
            }
            default -> {}
        }
    }

    @Override
    public boolean isPauseScreen() {
        // false keeps the game running while the screen is open in single player.
        return false;
    }
}

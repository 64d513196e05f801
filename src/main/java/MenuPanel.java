/*
 * Holds every menu item of the game in parallel static arrays indexed by item number, and runs
 * them. buildMenu fills those arrays through defineItem. focusItem reads the keys once per frame,
 * moves the selection and calls runAction. paintItem draws the active item and recurses into items
 * embedded in a row. runAction is the one dispatcher for entry targets: it switches GameCanvas
 * states and calls selectItem, which makes an item current, sets its soft-key labels and fixes its
 * scroll window. The text panel (item 14) keeps its own scroll state in the slider fields that
 * openPanel sets up, while the records screen pages its stat rows through scrollOffset.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuPanel {
    /**
     * Item that receives input and is drawn by paint. runAction and selectItem change it, and
     * paintItem swaps it for a moment while it draws a selected embedded row.
     */
    static int currentIndex;
    /**
     * Per item: entry 0 is a title or text id, which getItemLength returns. Entries 1 to slotCount
     * are row text codes, or 1000 plus an item number for an embedded item. The last two entries
     * are the left and right soft-key labels.
     */
    static int[][] itemCodes;
    /**
     * Pixel width of each row text, indexed directly by slot number. Entry 0 is unused, and slots
     * 1 and 2 of item 6 are never measured.
     */
    static int[][] itemWidths;
    /**
     * Widest row text of each item. paintItem sizes list frames from it, and buildItem2 uses it to
     * place item 2 during a round.
     */
    static int[] maxWidths;
    /**
     * Entry 0 holds the length of the item's code array, and slotCount derives the row count from
     * it. The other entries are runAction codes, one per slot, then one each for the left and
     * right soft keys. A target of -2 runs the selected slot's target, and -3 goes back.
     */
    static int[][] itemTargets;
    /**
     * Layout kind read by computeItemLimit, focusItem and paintItem. 1000 is a panel without rows;
     * 1001 and 1004 are vertical lists; 1002 is a text with two choices; 1003 is a value changed
     * sideways; 1005 and 1006 are pictures changed sideways. initWidths skips 0.
     */
    static int[] itemTypes;
    /**
     * Geometry and style per item; what each entry means depends on the type. For a 1001 list the
     * entries are: centre x, top y, height, row step, arrow gap, text style, frame flag, alignment
     * bits, and an x shift per row.
     */
    static int[][] itemParams;
    /**
     * Selected slot of each item, counted from 1. focusItem replaces 0 or a negative value with
     * the first free slot, and updateItem does nothing while it is -1.
     */
    static int[] selectedIndex;
    // one bit per slot; a set bit hides that slot
    static int[] itemFlags;
    /**
     * First slot shown in a scrolled list. updateItem and focusItem keep the selection inside the
     * window that starts here.
     */
    static int[] firstVisible;
    /**
     * Rows shown at once. computeItemLimit sets it for the lists that need it, and paintItem shows
     * the smaller of this value and the count of free slots.
     */
    static int[] visibleCount;
    /**
     * Raised by one on every focusItem call. bobOffset turns it into the animation offset of the
     * arrows and the selection corners.
     */
    static int frameCounter;
    /**
     * Each of the four arrow states is set to 6 when its direction is taken and lowered by one per
     * focusItem call on the current item. The arrow draw methods use the lit frame while the state
     * is above zero, so an arrow stays lit for six calls.
     */
    static int leftArrowState;
    static int rightArrowState;
    static int upArrowState;
    static int downArrowState;
    /**
     * Lowered on every focusItem call; a move is accepted only while it is below zero. A move sets
     * it to 4 (2 for item 14), so with a key held the fifth later call takes the next move (the
     * third for item 14).
     */
    static int inputCooldown;
    /**
     * focusItem lowers it on each call for item 4 and returns early while the result is still zero
     * or more. A value of 2 therefore skips two calls.
     */
    static int skipCount;
    /**
     * First stat row shown on the records screen, kept between 0 and 6 - layout[39] by actions 160
     * and 161.
     */
    static int scrollOffset;
    /**
     * Shifts the body text of a 1002 item up by 15 pixels for item 16 and by 0 otherwise; it is
     * set again on every paint.
     */
    private static int labelOffset;
    /**
     * Width of frame 0 of sheet 3. It is used as the border around the text panel and in the arrow
     * spacing of type 1000 items.
     */
    static int selectionMargin;
    /**
     * Line height captured by openPanel; panelHeight divided by it gives visibleLines.
     */
    static int rowHeight;
    static int lineCount;
    /**
     * First wrapped line of the panel text that is shown, from 0 to scrollRange. Actions 158 and
     * 159 move it.
     */
    static int sliderValue;
    static int visibleLines;
    /**
     * Lines that do not fit (lineCount - visibleLines). Zero or less means the text fits and
     * scrollDisabled is set.
     */
    static int scrollRange;
    /**
     * Pixels the thumb moves for each line scrolled. sliderRemainder is the thumb height, so
     * scrollRange * sliderStep + sliderRemainder equals barHeight.
     */
    static int sliderStep;
    static int sliderRemainder;
    /**
     * Size of the text panel, read from layout[40] and layout[41] on the first build and on each
     * rebuild.
     */
    static int panelWidth;
    static int panelHeight;
    /**
     * Tab last opened by openPanel; a rebuild reopens it.
     */
    static int focusedIndex;
    /**
     * Text id and picture id of the open tab, taken from itemImages at 2 * tab + 1 and 2 * tab.
     */
    static int labelFrame;
    static int iconFrame;
    /**
     * Track height of the panel scroll bar: panelHeight less layout[67].
     */
    static int barHeight;
    static boolean scrollDisabled;
    /**
     * When set, drawScrollBar draws the background and the tab picture behind the panel.
     */
    static boolean hasIcon;
    /**
     * Two entries per panel tab, picture then text; openPanel reads them by tab number.
     */
    static int[] itemImages;

    /**
     * Re-measures the text width of every slot of every defined list and refreshes maxWidths. The
     * game actions call this after the texts are reloaded.
     */
    private static void initWidths() {
        int itemIdx = 0;
        while (itemIdx < 18) {
            // Items with type 0 are skipped until a defined item is found; the check below stops
            // the scan once the index reaches 18.
            while (itemTypes[itemIdx] == 0) {
                ++itemIdx;
            }
            if (itemIdx >= 18) break;
            // Type 1000 panels have no rows, so there is nothing to measure for them.
            if (itemTypes[itemIdx] != 1000) {
                int maxW = 0;
                // The same text setting as in defineItem is applied before measuring, so these
                // widths agree with the ones taken when the item was defined.
                GameCanvas.setTextColor(0, GameCanvas.layout[24]);
                for (int slot = 1; slot <= MenuPanel.slotCount(itemIdx); ++slot) {
                    // Slots 1 and 2 of item 6 hold the embedded items 4 and 5 (codes 1004 and
                    // 1005) rather than text, so they are not measured.
                    if (itemIdx == 6 && slot <= 2) continue;
                    itemWidths[itemIdx][slot] = GameCanvas.textWidth(GameCanvas.itemText(itemCodes[itemIdx][slot]));
                    if (itemWidths[itemIdx][slot] > maxW) {
                        maxW = itemWidths[itemIdx][slot];
                    }
                }
                maxWidths[itemIdx] = maxW;
            }
            ++itemIdx;
        }
    }

    /**
     * Stores one item's arrays by reference. For types other than 1000 it also stores the
     * selection, the hidden bits and the window, and measures fresh text widths. Callers pass 1,
     * 0, 1 and -173 on the first build. On a rebuild they pass the previous selection and window,
     * and a count of 40 that computeItemLimit replaces where a list needs it.
     */
    private static void defineItem(int itemIdx, int[] codes, int[] targets, int type, int[] params, int selIdx, int flagsVal, int firstVis, int visCount) {
        itemCodes[itemIdx] = codes;
        itemTargets[itemIdx] = targets;
        itemTypes[itemIdx] = type;
        itemParams[itemIdx] = params;
        if (type != 1000) {
            selectedIndex[itemIdx] = selIdx;
            itemFlags[itemIdx] = flagsVal;
            firstVisible[itemIdx] = firstVis;
            visibleCount[itemIdx] = visCount;
            int maxW = 0;
            // The width array gets slotCount + 1 entries so that a slot number indexes it
            // directly.
            itemWidths[itemIdx] = new int[MenuPanel.slotCount(itemIdx) + 1];
            GameCanvas.setTextColor(0, GameCanvas.layout[24]);
            for (int slot = 1; slot <= MenuPanel.slotCount(itemIdx); ++slot) {
                if (itemIdx == 6 && slot <= 2) continue;
                itemWidths[itemIdx][slot] = GameCanvas.textWidth(GameCanvas.itemText(codes[slot]));
                if (itemWidths[itemIdx][slot] > maxW) {
                    maxW = itemWidths[itemIdx][slot];
                }
            }
            maxWidths[itemIdx] = maxW;
        }
    }

    /**
     * Defines every menu item. With initial true, selections go to their defaults and the panel
     * size and tab table are set. With initial false, the selection and window of each item, and
     * for some items the hidden bits, are read back from the current arrays before they are
     * replaced. The order below matters where one item's geometry or state is used by a later
     * step.
     */
    public static void buildMenu(boolean initial) {
        if (initial) {
            // Ten entries, a picture and a text for each of tabs 0 to 4. Actions 109 to 113 open
            // those tabs, and the last text depends on lowMemory.
            int[] codesInit = new int[]{90, 95, 91, 96, 92, 106, 76, 94, 46, GameCanvas.lowMemory ? 108 : 109};
            MenuPanel.panelWidth = GameCanvas.layout[40];
            MenuPanel.panelHeight = GameCanvas.layout[41];
            MenuPanel.itemImages = codesInit;
            MenuPanel.selectionMargin = GameCanvas.sheets[3].widths[0];
        }
        int px0 = GameCanvas.layout[33];
        int py0 = GameCanvas.layout[34];
        // Item 0 is the main list. A code array of length 9 gives slotCount 9 - 3 = 6 rows in
        // slots 1 to 6, and slots 7 and 8 are the soft-key labels. targets0[7] = -2 makes the left
        // key run the selected row, and targets0[8] = 105 is the right key's action.
        int[] codes0 = new int[]{53, 119, 34, 35, 120, 42, 36, 37, 53};
        int[] targets0 = new int[]{codes0.length, 100, 102, 103, 104, 129, 105, -2, 105};
        int[] params0 = new int[]{GameCanvas.layout[30], px0, py0, GameCanvas.layout[28], 26, 0, 0, 6, GameCanvas.layout[25]};
        // On a rebuild, item 0 keeps its selection, hidden bits and first visible row. The 40
        // lasts only until computeItemLimit runs below.
        if (initial) {
            MenuPanel.defineItem(0, codes0, targets0, 1001, params0, 1, 0, 1, -173);
        } else {
            MenuPanel.defineItem(0, codes0, targets0, 1001, params0, MenuPanel.selectedIndex[0], MenuPanel.itemFlags[0], MenuPanel.firstVisible[0], 40);
        }
        // The row whose target is 129 is hidden on low memory or when there is no save. Both calls
        // only set the bit.
        if (GameCanvas.lowMemory) {
            MenuPanel.setItemFlag(0, MenuPanel.findIndexOfCode(0, 129), GameCanvas.lowMemory);
        }
        if (!GameCanvas.hasSave()) {
            MenuPanel.setItemFlag(0, MenuPanel.findIndexOfCode(0, 129), true);
        }
        // The item height params[2] is the limit, so the list shows only as many rows as fit in
        // it.
        MenuPanel.visibleCount[0] = MenuPanel.computeItemLimit(0, MenuPanel.itemParams[0][2]);
        // Item 4 is the sound picker embedded in item 6: a 1003 item with two values. Its slot is
        // set from soundOn so it opens on the current setting, and each sideways move runs 117 or
        // 118 at once.
        int[] codes4 = new int[]{53, 124, 125, 53, 53};
        int[] targets4 = new int[]{codes4.length, 117, 118, -2, -1};
        int[] params4 = new int[]{GameCanvas.layout[4] + GameCanvas.layout[2] / 2, 90, GameCanvas.layout[35], 0};
        MenuPanel.defineItem(4, codes4, targets4, 1003, params4, 1, 0, 1, -173);
        int idx4 = MenuPanel.findIndexOfCode(4, GameCanvas.soundOn ? 117 : 118);
        MenuPanel.selectedIndex[4] = idx4;
        // Item 5 is the music picker, built the same way as item 4; its moves run 132 or 133,
        // which save the state.
        int[] codes5 = new int[]{53, 122, 123, 53, 53};
        int[] targets5 = new int[]{codes5.length, 132, 133, -2, -1};
        int[] params5 = new int[]{GameCanvas.layout[4] + GameCanvas.layout[2] / 2, 90, GameCanvas.layout[35], 0};
        MenuPanel.defineItem(5, codes5, targets5, 1003, params5, 1, 0, 1, -173);
        int idx5 = MenuPanel.findIndexOfCode(5, GameCanvas.musicOn ? 132 : 133);
        MenuPanel.selectedIndex[5] = idx5;
        // Item 6 is the options list. Slots 1 and 2 embed items 4 and 5, slot 3 runs action 1 (the
        // language list) and slot 4 runs 139 (the records dialog); codes6[5] and codes6[6] are the
        // soft-key labels.
        int[] codes6 = new int[7];
        codes6[0] = 34;
        // codes of 1000 and above embed another item in this list
        codes6[1] = 4 + 1000;
        codes6[2] = 5 + 1000;
        codes6[3] = 195;
        codes6[4] = 76;
        codes6[5] = 37;
        codes6[6] = 38;
        int[] targets6 = new int[]{codes6.length, 119, 134, 1, 139, -2, -3};
        // During a round the list is centred vertically within layout[3]. Otherwise it sits at
        // layout[26]. Note that - binds tighter than >>, so this is (layout[3] - layout[27]) / 2. The
        // same applies to every other a - b >> 1 in this file.
        int y6 = GameCanvas.inRound ? GameCanvas.layout[3] - GameCanvas.layout[27] >> 1 : GameCanvas.layout[26];
        MenuPanel.defineItem(6, codes6, targets6, 1001, new int[]{GameCanvas.layout[4] + GameCanvas.layout[2] / 2, y6, GameCanvas.layout[27], GameCanvas.layout[29], 26, 0, 1, 3, 0}, 1, 0, 1, -173);
        // The language row is hidden during a round or on low memory, and the records row is
        // hidden during a round. updateItem then moves the selection off a hidden row.
        MenuPanel.setItemFlag(6, MenuPanel.findIndexOfCode(6, 1), GameCanvas.inRound || GameCanvas.lowMemory);
        MenuPanel.setItemFlag(6, MenuPanel.findIndexOfCode(6, 139), GameCanvas.inRound);
        MenuPanel.updateItem(6);
        MenuPanel.visibleCount[6] = MenuPanel.computeItemLimit(6, MenuPanel.itemParams[6][2]);
        // Item 1 is a two-choice dialog whose text is code 44. Choice 1 runs 106 (exitGame).
        // Choice 2 and the right key both run 107, which returns to the main list.
        int[] codes1 = new int[]{44, 31, 32, 37, 53};
        int[] targets1 = new int[]{codes1.length, 106, 107, -2, 107};
        int[] params1 = new int[]{GameCanvas.layout[4] + GameCanvas.layout[2] / 2, GameCanvas.layout[44], GameCanvas.layout[50], 256, 0, 1};
        if (initial) {
            MenuPanel.defineItem(1, codes1, targets1, 1002, params1, 1, 0, 1, -173);
        } else {
            MenuPanel.defineItem(1, codes1, targets1, 1002, params1, MenuPanel.selectedIndex[1], 0, MenuPanel.firstVisible[1], 40);
        }
        // Item 10 is the records dialog. Choice 1 runs 140, which deletes and reloads the scores;
        // choice 2 and the right key run 141, which returns to item 6.
        int[] codes10 = new int[]{77, 31, 32, 37, 53};
        int[] targets10 = new int[]{codes10.length, 140, 141, -2, 141};
        int[] params10 = new int[]{GameCanvas.layout[4] + GameCanvas.layout[2] / 2, GameCanvas.layout[44], GameCanvas.layout[50], 256, 0, 1};
        if (initial) {
            MenuPanel.defineItem(10, codes10, targets10, 1002, params10, 1, 0, 1, -173);
        } else {
            MenuPanel.defineItem(10, codes10, targets10, 1002, params10, MenuPanel.selectedIndex[10], 0, MenuPanel.firstVisible[10], 40);
        }
        // Item 8 is the dialog for leaving a round. Choice 1 runs 150 (reset progress and leave),
        // and choice 2 runs 151 (back to item 7). The first build places the cursor on 151.
        int[] codes8 = new int[]{45, 31, 32, 37, 53};
        int[] targets8 = new int[]{codes8.length, 150, 151, -2, 151};
        int[] params8 = new int[]{GameCanvas.layout[4] + GameCanvas.layout[2] / 2, GameCanvas.layout[3] - GameCanvas.layout[27] >> 1, GameCanvas.layout[50], 256, 0, 1};
        if (initial) {
            MenuPanel.defineItem(8, codes8, targets8, 1002, params8, 1, 0, 1, -173);
            int idx8 = MenuPanel.findIndexOfCode(8, 151);
            MenuPanel.selectedIndex[8] = idx8;
        } else {
            MenuPanel.defineItem(8, codes8, targets8, 1002, params8, MenuPanel.selectedIndex[8], 0, MenuPanel.firstVisible[8], 40);
        }
        // Item 2 is placed vertically centred with height layout[34] during a round, and at
        // layout[33] otherwise.
        MenuPanel.buildItem2(initial, GameCanvas.inRound ? GameCanvas.layout[3] - GameCanvas.layout[34] >> 1 : GameCanvas.layout[33], GameCanvas.layout[34]);
        MenuPanel.visibleCount[2] = MenuPanel.computeItemLimit(2, MenuPanel.itemParams[2][2]);
        // Item 11 is the airfield picker, a 1005 item. Slots 1 to 4 run 142 to 145 and show
        // picture frames 18, 2, 12 and 7; the first build selects slot 2 (143) and sets airfield
        // 1.
        int[] codes11 = new int[]{53, 18, 2, 12, 7, 37, 38};
        int[] targets11 = new int[]{codes11.length, 142, 143, 144, 145, -2, -3};
        // For a 1005 item: centre x, a y that the embedding row replaces, picture width layout[31]
        // and height layout[32], then the drawBox sheet (3), its first frame (4) and its fill (3).
        int[] params11 = new int[]{GameCanvas.layout[4] + GameCanvas.layout[2] / 2, 90, -1, 0, GameCanvas.layout[31], GameCanvas.layout[32], 3, 4, 3};
        if (initial) {
            MenuPanel.defineItem(11, codes11, targets11, 1005, params11, 1, 0, 1, -173);
            int idx11 = MenuPanel.findIndexOfCode(11, 143);
            MenuPanel.selectedIndex[11] = idx11;
            GameCanvas.airfield = 1;
        } else {
            MenuPanel.defineItem(11, codes11, targets11, 1005, params11, MenuPanel.selectedIndex[11], 0, MenuPanel.firstVisible[11], 40);
        }
        MenuPanel.visibleCount[11] = MenuPanel.computeItemLimit(11, MenuPanel.itemParams[11][2]);
        // Items 12 and 13 make up the records screen, item 7 is the in-round menu, and item 14 is
        // the text panel.
        MenuPanel.buildItem12(initial);
        MenuPanel.visibleCount[12] = MenuPanel.computeItemLimit(12, MenuPanel.itemParams[12][2]);
        MenuPanel.buildItem13(initial);
        MenuPanel.buildItem7(initial);
        MenuPanel.visibleCount[7] = MenuPanel.computeItemLimit(7, MenuPanel.itemParams[7][2]);
        MenuPanel.buildItem14(initial);
        // Only on a rebuild: the panel size is read again and the open tab is reopened with
        // keepSelection true. This must come after buildItem14, because openPanel writes x into
        // itemParams[14][0] and buildItem14 replaces that array.
        if (!initial) {
            MenuPanel.panelWidth = GameCanvas.layout[40];
            MenuPanel.panelHeight = GameCanvas.layout[41];
            MenuPanel.openPanel(MenuPanel.focusedIndex, MenuPanel.hasIcon, true);
        }
        MenuPanel.buildItem15(initial);
        MenuPanel.buildItem16(initial);
        // Item 17 exists only when memory is not low, matching action 1, which opens it only then.
        if (!GameCanvas.lowMemory) {
            MenuPanel.buildItem17(initial);
            MenuPanel.visibleCount[17] = MenuPanel.computeItemLimit(17, MenuPanel.itemParams[17][2]);
        }
        MenuPanel.buildItem3(initial);
    }

    /**
     * Item 7 is the in-round menu. Its rows run 146 (resume), 147 (item 2 in round mode), 148
     * (options in round mode) and 149 (the leave dialog), and the first build selects 146.
     */
    private static void buildItem7(boolean initial) {
        int[] codes = new int[]{53, 52, 35, 34, 121, 37, 53};
        int[] targets = new int[]{codes.length, 146, 147, 148, 149, -2, 146};
        GameCanvas.setTextColor(0, GameCanvas.layout[24]);
        // Worked example: codes.length 7 and layout[28] = 20 give 5*20 - 10 - 5 = 85. The list is
        // then centred vertically with (layout[3] - h) >> 1.
        int h = (codes.length - 2) * GameCanvas.layout[28] - (GameCanvas.layout[28] / 2) - GameCanvas.layout[28] / 4;
        int[] params = new int[]{GameCanvas.layout[47], GameCanvas.layout[3] - h >> 1, h, GameCanvas.layout[28], 26, 0, 1, 6, 0};
        if (initial) {
            MenuPanel.defineItem(7, codes, targets, 1001, params, 1, 0, 1, -173);
            int idx = MenuPanel.findIndexOfCode(7, 146);
            MenuPanel.selectedIndex[7] = idx;
        } else {
            MenuPanel.defineItem(7, codes, targets, 1001, params, MenuPanel.selectedIndex[7], MenuPanel.itemFlags[7], MenuPanel.firstVisible[7], 40);
        }
    }

    /**
     * Item 15 is a 1005 picture viewer whose rows are frames of sheet 43. Moving through a 1005
     * item runs no target. The left key's target, -1, matches no case in runAction, and the right
     * key goes back.
     */
    private static void buildItem15(boolean initial) {
        int[] codes = new int[]{53, 23, 32, 25, 26, 27, 30, 28, 29, 53, 38};
        int[] targets = new int[]{codes.length, 110, 111, 112, 113, 114, 139, 115, 138, -1, -3};
        int[] params = new int[]{GameCanvas.layout[4] + GameCanvas.layout[2] / 2, 90, -1, 0, GameCanvas.layout[31], GameCanvas.layout[32], 3, 4, 3};
        if (initial) {
            MenuPanel.defineItem(15, codes, targets, 1005, params, 1, 0, 1, -173);
        } else {
            MenuPanel.defineItem(15, codes, targets, 1005, params, MenuPanel.selectedIndex[15], 0, MenuPanel.firstVisible[15], 40);
        }
    }

    /**
     * Item 12 picks the airfield on the records screen. As a 1006 item, each sideways move runs
     * 152 to 155 at once, which sets airfield and reloads the scores. The first build selects 153.
     */
    private static void buildItem12(boolean initial) {
        int[] codes = new int[]{53, 18, 2, 12, 7, 53, 38};
        int[] targets = new int[]{codes.length, 152, 153, 154, 155, -1, -3};
        int[] params = new int[]{-1, 90, -1, 0, -1, -2, -1, -1};
        if (initial) {
            MenuPanel.defineItem(12, codes, targets, 1006, params, 1, 0, 1, -173);
            int idx = MenuPanel.findIndexOfCode(12, 153);
            MenuPanel.selectedIndex[12] = idx;
            GameCanvas.airfield = 1;
        } else {
            MenuPanel.defineItem(12, codes, targets, 1006, params, MenuPanel.selectedIndex[12], 0, MenuPanel.firstVisible[12], 40);
        }
    }

    /**
     * Item 16 is the start dialog with a picture. Its top is raised by the height of frame 0 of
     * sheet 38, and that frame's size goes into params[6] and params[7] so paintItem can make room
     * for it. Choice 1 runs 156 (start the round) and choice 2 runs 157.
     */
    private static void buildItem16(boolean initial) {
        int[] codes = new int[]{143, 31, 32, 37, 53};
        int[] targets = new int[]{codes.length, 156, 157, -2, 157};
        SpriteSheet sheet;
        short w0 = (sheet = GameCanvas.sheets[38]).widths[0];
        short h0 = sheet.heights[0];
        int[] params = new int[]{GameCanvas.layout[4] + GameCanvas.layout[2] / 2, GameCanvas.layout[44] - h0, GameCanvas.layout[50], 256, 0, 1, w0, h0};
        if (initial) {
            MenuPanel.defineItem(16, codes, targets, 1002, params, 1, 0, 1, -173);
            int idx = MenuPanel.findIndexOfCode(16, 156);
            MenuPanel.selectedIndex[16] = idx;
        } else {
            MenuPanel.defineItem(16, codes, targets, 1002, params, MenuPanel.selectedIndex[16], 0, MenuPanel.firstVisible[16], 40);
        }
    }

    /**
     * Item 2 lists the info tabs. Rows with targets 109 to 113 open panel tabs 0 to 4, and the row
     * with 108 opens item 15. The in-round x reads maxWidths[2] before defineItem measures again,
     * so it uses the widths from the previous definition.
     */
    private static void buildItem2(boolean initial, int y, int height) {
        int[] codes = new int[]{53, 90, 91, 92, 76, 89, 46, 37, 38};
        int[] targets = new int[]{codes.length, 109, 110, 111, 112, 108, 113, -2, -3};
        int[] params = new int[]{GameCanvas.inRound ? GameCanvas.layout[2] - MenuPanel.maxWidths[2] - GameCanvas.sheets[4].widths[14] - GameCanvas.layout[67] >> 1 : GameCanvas.layout[30], y, height, GameCanvas.layout[28], 26, 0, GameCanvas.inRound ? 1 : 0, 6, GameCanvas.inRound ? 0 : GameCanvas.layout[25]};
        if (initial) {
            MenuPanel.defineItem(2, codes, targets, 1001, params, 1, 0, 1, -173);
        } else {
            MenuPanel.defineItem(2, codes, targets, 1001, params, MenuPanel.selectedIndex[2], MenuPanel.itemFlags[2], MenuPanel.firstVisible[2], 40);
        }
        // During a round the entry whose action is 108 is hidden. updateItem then moves the
        // selection if it was on that entry.
        MenuPanel.setItemFlag(2, MenuPanel.findIndexOfCode(2, 108), GameCanvas.inRound);
        MenuPanel.updateItem(2);
    }

    /**
     * Item 14 is the scrolling text panel, a 1000 item. targets {2, 159, 158} makes one direction
     * key run 159 and the other 158. In params, x here is the panel top and goes to params[1];
     * openPanel sets params[0]; params[5] = 0 selects the scroll-bar drawing.
     */
    private static void buildItem14(boolean initial) {
        int[] codes = new int[]{53, 53, 53, 38};
        int[] targets = new int[]{2, 159, 158};
        int x = GameCanvas.inRound ? GameCanvas.layout[3] - GameCanvas.layout[41] >> 1 : GameCanvas.layout[44];
        int[] params = new int[]{GameCanvas.layout[30], x, GameCanvas.layout[41], -1, GameCanvas.layout[45], 0, GameCanvas.layout[40]};
        if (initial) {
            MenuPanel.defineItem(14, codes, targets, 1000, params, 1, 0, 1, -173);
        } else {
            MenuPanel.defineItem(14, codes, targets, 1000, params, MenuPanel.selectedIndex[14], MenuPanel.itemFlags[14], MenuPanel.firstVisible[14], 40);
        }
    }

    /**
     * Item 13 draws only the paging arrows of the records screen. params[5] = 1 makes paintItem
     * use hasPrevious and hasNext, and the direction keys run 161 and 160.
     */
    private static void buildItem13(boolean initial) {
        int[] codes = new int[]{53, 53, 53, 53};
        int[] targets = new int[]{2, 161, 160};
        // The height is layout[38] * layout[39] minus half of layout[38]. Worked example: layout[38] 30
        // and layout[39] 4 give 105.
        int[] params = new int[]{GameCanvas.layout[36], GameCanvas.layout[37], GameCanvas.layout[38] * GameCanvas.layout[39] - (GameCanvas.layout[38] >> 1), -1, GameCanvas.layout[45], 1, GameCanvas.layout[2] >> 1};
        if (initial) {
            MenuPanel.defineItem(13, codes, targets, 1000, params, 1, 0, 1, -173);
            GameCanvas.airfield = 1;
        } else {
            MenuPanel.defineItem(13, codes, targets, 1000, params, MenuPanel.selectedIndex[13], MenuPanel.itemFlags[13], MenuPanel.firstVisible[13], 40);
        }
    }

    /**
     * Item 17 is the language list; its rows run actions 2 to 8.
     */
    private static void buildItem17(boolean initial) {
        int[] codes = new int[]{41, 188, 189, 192, 190, 191, 193, 194, 37, 53};
        // Slot targets 2 to 8 are the language actions in runAction, each of which sets language
        // action - 1.
        int[] targets = new int[]{codes.length, 2, 3, 4, 5, 6, 7, 8, -2, -3};
        int[] params = new int[]{GameCanvas.layout[4] + GameCanvas.layout[2] >> 1, GameCanvas.layout[26], GameCanvas.layout[27], GameCanvas.layout[29], 26, 0, 1, 3, 0};
        if (initial) {
            MenuPanel.defineItem(17, codes, targets, 1001, params, 1, 0, 1, -173);
        } else {
            MenuPanel.defineItem(17, codes, targets, 1001, params, MenuPanel.selectedIndex[17], 0, MenuPanel.firstVisible[17], 40);
        }
    }

    /**
     * Item 3 asks about sound. Choices 115 and 116 set sound and move to state 30, and the right
     * key runs 106 (exitGame).
     */
    private static void buildItem3(boolean initial) {
        int[] codes = new int[]{130, 31, 32, 37, 53};
        int[] targets = new int[]{codes.length, 115, 116, -2, 106};
        int[] params = new int[]{GameCanvas.layout[4] + GameCanvas.layout[2] / 2, GameCanvas.layout[44], GameCanvas.layout[50], 256, 0, 1};
        if (initial) {
            MenuPanel.defineItem(3, codes, targets, 1002, params, 1, 0, 1, -173);
        } else {
            MenuPanel.defineItem(3, codes, targets, 1002, params, MenuPanel.selectedIndex[3], 0, MenuPanel.firstVisible[3], 40);
        }
    }

    /**
     * Sets or clears bit flagBit of the item's hidden mask. 1 << flagBit ^ 0xFFFFFFFF is ~(1 <<
     * flagBit), because << binds tighter than ^. Java masks the shift count to five bits, so a
     * flagBit of -1 from a failed lookup addresses bit 31.
     */
    private static void setItemFlag(int itemIdx, int flagBit, boolean on) {
        if (on) {
            MenuPanel.itemFlags[itemIdx] = MenuPanel.itemFlags[itemIdx] | 1 << flagBit;
        } else {
            MenuPanel.itemFlags[itemIdx] = MenuPanel.itemFlags[itemIdx] & (1 << flagBit ^ 0xFFFFFFFF);
        }
    }

    private static boolean isFlagSet(int itemIdx, int flagBit) {
        if ((MenuPanel.itemFlags[itemIdx] & 1 << flagBit) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns entry 0 of the code array; paintItem uses it as the body text id of a 1002 item.
     */
    private static int getItemLength(int itemIdx) {
        return MenuPanel.itemCodes[itemIdx][0];
    }

    /**
     * Returns the lowest slot whose hidden bit is clear, or -1 when every slot is hidden.
     */
    private static int firstFreeSlot(int itemIdx) {
        int count = MenuPanel.slotCount(itemIdx);
        for (int slot = 1; slot <= count; ++slot) {
            if (MenuPanel.isFlagSet(itemIdx, slot)) continue;
            return slot;
        }
        return -1;
    }

    private static int lastFreeSlot(int itemIdx) {
        for (int slot = MenuPanel.slotCount(itemIdx); slot > 0; --slot) {
            if (MenuPanel.isFlagSet(itemIdx, slot)) continue;
            return slot;
        }
        return -1;
    }

    /**
     * Returns the next slot above from that is not hidden. It returns -1 past the last slot and
     * also for a start of 0 or -1, so once a chain reaches -1 it stays there.
     */
    private static int nextFreeSlot(int itemIdx, int from) {
        if (from <= 0) {
            return -1;
        }
        int count = MenuPanel.slotCount(itemIdx);
        ++from;
        while (from <= count) {
            if (!MenuPanel.isFlagSet(itemIdx, from)) {
                return from;
            }
            ++from;
        }
        return -1;
    }

    /**
     * Moves steps free slots forward. Example: with slot 3 hidden, stepping 2 from slot 1 gives 2,
     * then 4. A steps value of 0 or less returns from unchanged.
     */
    private static int stepFreeSlots(int itemIdx, int from, int steps) {
        for (int step = 0; step < steps; ++step) {
            from = MenuPanel.nextFreeSlot(itemIdx, from);
        }
        return from;
    }

    /**
     * Mirror of nextFreeSlot: the nearest free slot below from, or -1 when there is none or from
     * is 0 or less.
     */
    private static int previousFreeSlot(int itemIdx, int from) {
        if (from <= 0) {
            return -1;
        }
        --from;
        while (from > 0) {
            if (!MenuPanel.isFlagSet(itemIdx, from)) {
                return from;
            }
            --from;
        }
        return -1;
    }

    /**
     * Moves steps free slots backward, keeping -1 once it is reached; 0 or fewer steps return from
     * unchanged.
     */
    private static int stepBackFreeSlots(int itemIdx, int from, int steps) {
        for (int step = 0; step < steps; ++step) {
            from = MenuPanel.previousFreeSlot(itemIdx, from);
        }
        return from;
    }

    /**
     * Counts the slots whose hidden bit is clear; paintItem and updateItem use it as the number of
     * rows.
     */
    static int countFreeSlots(int itemIdx) {
        int count = MenuPanel.slotCount(itemIdx);
        int free = 0;
        for (int slot = 1; slot <= count; ++slot) {
            if (MenuPanel.isFlagSet(itemIdx, slot)) continue;
            ++free;
        }
        return free;
    }

    // entry 0 and the two soft-key entries at the end are not selectable slots
    private static int slotCount(int itemIdx) {
        // Example: a target array whose entry 0 is 9 gives 6 rows.
        return MenuPanel.itemTargets[itemIdx][0] - 3;
    }

    /**
     * Matches against itemTargets, so code is a runAction target rather than a text code. It
     * returns the first matching slot, or -1 when none matches.
     */
    static int findIndexOfCode(int itemIdx, int code) {
        int count = MenuPanel.slotCount(itemIdx);
        for (int slot = 1; slot <= count; ++slot) {
            if (MenuPanel.itemTargets[itemIdx][slot] != code) continue;
            return slot;
        }
        return -1;
    }

    /**
     * Makes an item current. An index above 0 also selects that slot, while -1 keeps the old
     * selection. Item 14 is left out: openPanel sets its soft keys before it calls this, and type
     * 1000 has no window to fix.
     */
    static void selectItem(int itemIdx, int index) {
        MenuPanel.currentIndex = itemIdx;
        if (index > 0) {
            MenuPanel.selectedIndex[itemIdx] = index;
        }
        if (itemIdx != 14) {
            int targetA = MenuPanel.slotCount(itemIdx) + 1;
            int targetB = MenuPanel.slotCount(itemIdx) + 2;
            GameCanvas.setSoftKeys(MenuPanel.itemCodes[itemIdx][targetA], MenuPanel.itemCodes[itemIdx][targetB]);
            MenuPanel.updateItem(itemIdx);
        }
    }

    /**
     * If no slot has that target, the -1 keeps the current selection.
     */
    static void selectItemByCode(int itemIdx, int code) {
        MenuPanel.selectItem(itemIdx, MenuPanel.findIndexOfCode(itemIdx, code));
    }

    /**
     * Moves the selection off a hidden slot, then shifts firstVisible so the selection is inside a
     * window of min(visibleCount, free) rows. Example: free slots 1 to 6, window 3, firstVisible
     * 1, selection 5. The window ends at 3, then slides twice to end at 5, giving firstVisible 3.
     */
    static void updateItem(int itemIdx) {
        if (MenuPanel.selectedIndex[itemIdx] == -1) {
            return;
        }
        if (MenuPanel.isFlagSet(itemIdx, MenuPanel.selectedIndex[itemIdx])) {
            MenuPanel.selectedIndex[itemIdx] = MenuPanel.previousFreeSlot(itemIdx, MenuPanel.selectedIndex[itemIdx]);
        }
        int freeCount = MenuPanel.countFreeSlots(itemIdx);
        int visibleA = MenuPanel.visibleCount[itemIdx];
        int visibleB = visibleA <= freeCount ? visibleA : freeCount;
        int firstA;
        if ((firstA = MenuPanel.firstVisible[itemIdx]) <= 0) {
            firstA = 1;
        }
        // A selection above the window makes it the new top row.
        if (firstA > MenuPanel.selectedIndex[itemIdx]) {
            MenuPanel.firstVisible[itemIdx] = MenuPanel.selectedIndex[itemIdx];
            return;
        }
        int lastSlot;
        // When the window would run past the last free slot, it is pulled back so the last free
        // slot is its bottom row.
        if ((lastSlot = MenuPanel.stepFreeSlots(itemIdx, firstA, visibleB - 1)) == -1) {
            MenuPanel.firstVisible[itemIdx] = MenuPanel.stepBackFreeSlots(itemIdx, MenuPanel.lastFreeSlot(itemIdx), visibleB - 1);
            return;
        }
        while (MenuPanel.selectedIndex[itemIdx] > lastSlot) {
            lastSlot = MenuPanel.nextFreeSlot(itemIdx, lastSlot);
            firstA = MenuPanel.nextFreeSlot(itemIdx, firstA);
        }
        MenuPanel.firstVisible[itemIdx] = firstA;
    }

    /**
     * For a 1001 list, returns all free rows if they fit in limit, or else how many rows fit
     * between the two arrow gaps. Example: 6 free rows, step 20, line height 14 and limit 100 give
     * 5 * 20 + 14 = 114, which is over 100. The result is then 1 + (100 - 52) / 20 = 3. Other
     * types give -1.
     */
    private static int computeItemLimit(int itemIdx, int limit) {
        int type = MenuPanel.itemTypes[itemIdx];
        int[] params = MenuPanel.itemParams[itemIdx];
        switch (type) {
            case 1000: {
                return -1;
            }
            case 1001: {
                int free = MenuPanel.countFreeSlots(itemIdx);
                GameCanvas.setTextStyle(params[5]);
                if ((free - 1) * params[3] + GameCanvas.lineHeight > limit) {
                    return 1 + (limit - 2 * params[4]) / params[3];
                }
                return free;
            }
        }
        return -1;
    }

    private static boolean isItemCode(int code) {
        if (code >= 1000) {
            return true;
        }
        return false;
    }

    /**
     * Example: 1004 gives item 4; a plain text code gives -1.
     */
    private static int itemCodeToIndex(int code) {
        if (MenuPanel.isItemCode(code)) {
            return code - 1000;
        }
        return -1;
    }

    private static void setLeftRightArrows(int left, int right) {
        MenuPanel.leftArrowState = left;
        MenuPanel.rightArrowState = right;
    }

    private static void setUpDownArrows(int up, int down) {
        MenuPanel.upArrowState = up;
        MenuPanel.downArrowState = down;
    }

    /**
     * Turns a frame count into a 0 to 4 pixel offset. phase is time / 2. While phase / 4 is even
     * the offset counts 4, 3, 2, 1, and while it is odd it counts 0, 1, 2, 3. Each value lasts two
     * frames and the cycle repeats every 16 frames.
     */
    private static int bobOffset(int time) {
        int phase;
        int step = (phase = time * 50 / 100) % 4;
        if (phase / 4 % 2 == 0) {
            return 4 - step;
        }
        return step;
    }

    /**
     * Carries out one menu target. Screen changes go through GameCanvas.setState and selectItem,
     * and a target of -2 is first replaced by the current item's selected target.
     */
    private static void runAction(int action) {
        // The loop repeats only for -2, which swaps in the selected slot's own target; every other
        // case leaves through the final break.
        block150:
        while (true) {
            switch (action) {
                // -3 is "back". Where it leads depends on the state and, for some states, on
                // which item is active.
                case -3: {
                    int state;
                    // From states 90, 105 and 103, back goes to the top menu of the current mode:
                    // item 7 and state 104 during a round, otherwise item 0 and state 80.
                    if ((state = GameCanvas.getState()) != 90 && state != 105 && state != 103) {
                        if (state == 80) {
                            int cur;
                            if ((cur = MenuPanel.currentIndex) == 2) {
                                MenuPanel.selectItem(0, -1);
                            } else if (cur == 14) {
                                MenuPanel.selectItem(2, -1);
                            }
                        } else if (state == 104) {
                            int cur;
                            if ((cur = MenuPanel.currentIndex) == 2) {
                                MenuPanel.selectItem(7, -1);
                            } else if (cur == 14) {
                                MenuPanel.selectItem(2, -1);
                            }
                        } else if (state == 106) {
                            MenuPanel.selectItem(2, -1);
                            GameCanvas.menuOpen = true;
                            GameCanvas.setState(GameCanvas.getPreviousState());
                        } else {
                            // Any other state except 107 falls out without action.
                            if (state != 107) break;
                            // Back from the language list (state 107) reloads the texts of the
                            // current language and measures again before returning to the options
                            // list.
                            GameCanvas.clearTexts();
                            GameCanvas.newTexts();
                            GameCanvas.loadTexts(GameCanvas.language - 1);
                            GameCanvas.rebuildMenus();
                            MenuPanel.initWidths();
                            GameCanvas.setState(90);
                            MenuPanel.selectItem(6, -1);
                        }
                        return;
                    }
                    if (GameCanvas.inRound) {
                        MenuPanel.selectItem(7, -1);
                        GameCanvas.setState(104);
                    } else {
                        MenuPanel.selectItem(0, -1);
                        GameCanvas.menuOpen = true;
                        GameCanvas.setState(80);
                    }
                    // Only state 103 also clears the pending screen.
                    if (state != 103) break;
                    GameCanvas.pendingScreen = -1;
                    return;
                }
                case -2: {
                    // The selected slot's target of the current item is dispatched in its place.
                    action = MenuPanel.itemTargets[MenuPanel.currentIndex][MenuPanel.selectedIndex[MenuPanel.currentIndex]];
                    continue block150;
                }
                case 1: {
                    // Opens the language list unless memory is low; item 17 is only built when
                    // memory is not low.
                    if (GameCanvas.lowMemory) break;
                    GameCanvas.setState(107);
                    MenuPanel.selectItem(17, -1);
                    break;
                }
                case 2: 
                case 3: 
                case 4: 
                case 5: 
                case 6: 
                case 7: 
                case 8: {
                    // Actions 2 to 8 choose a language: language is action - 1, its text file is
                    // action - 2, and the state is saved before the texts are reloaded.
                    GameCanvas.language = action - 1;
                    GameCanvas.saveState();
                    GameCanvas.clearTexts();
                    GameCanvas.newTexts();
                    GameCanvas.loadTexts(action - 2);
                    GameCanvas.rebuildMenus();
                    // Widths are measured again after the rebuild, as the new texts have other
                    // widths.
                    MenuPanel.initWidths();
                    // In state 108 the choice starts the game; in state 107 it returns to the
                    // options list.
                    if (GameCanvas.getState() == 108) {
                        GameCanvas.startGame();
                    } else if (GameCanvas.getState() == 107) {
                        MenuPanel.selectItem(6, -1);
                        GameCanvas.setState(90);
                        GameCanvas.setSoftKeys(53, 38);
                    }
                    break;
                }
                case 100: {
                    // Opens the airfield picker (item 11) on slot 143 with airfield 1, in state
                    // 105.
                    GameCanvas.airfield = 1;
                    int idx = MenuPanel.findIndexOfCode(11, 143);
                    MenuPanel.selectedIndex[11] = idx;
                    GameCanvas.setState(105);
                    MenuPanel.selectItem(11, -1);
                    break;
                }
                case 102: 
                case 148: {
                    // 102 comes from the main list and 148 from the in-round menu; both open item
                    // 6 with the cursor on slot 1, the embedded sound picker.
                    int idx = MenuPanel.findIndexOfCode(6, 119);
                    MenuPanel.selectedIndex[6] = idx;
                    // Action 148 and a round hide the two extra entries of item 6. Entry 1 is
                    // also hidden on low memory.
                    MenuPanel.setItemFlag(6, MenuPanel.findIndexOfCode(6, 139), action == 148);
                    MenuPanel.setItemFlag(6, MenuPanel.findIndexOfCode(6, 1), action == 148 || GameCanvas.lowMemory);
                    MenuPanel.updateItem(6);
                    int y = action == 148 ? GameCanvas.layout[3] - GameCanvas.layout[27] >> 1 : GameCanvas.layout[26];
                    int height = GameCanvas.layout[27];
                    // Item 6 is moved to match: centred for 148, at layout[26] otherwise.
                    MenuPanel.itemParams[6][1] = y;
                    MenuPanel.itemParams[6][2] = height;
                    GameCanvas.setState(90);
                    MenuPanel.selectItem(6, -1);
                    break;
                }
                case 103: 
                case 147: {
                    // 103 shows item 2 with the per-row shift layout[25] and no frame. 147, used
                    // during a round, shows it with no shift and a frame. Only list types have the
                    // frame flag at params[6].
                    MenuPanel.itemParams[2][8] = action == 147 ? 0 : GameCanvas.layout[25];
                    boolean flag = action == 147;
                    int type = MenuPanel.itemTypes[2];
                    if (type == 1004 || type == 1001) {
                        MenuPanel.itemParams[2][6] = flag ? 1 : 0;
                    }
                    MenuPanel.selectItemByCode(2, 109);
                    break;
                }
                case 104: {
                    // Opens the records screen in state 103. The page goes back to its first row,
                    // airfield 1 is chosen on item 12, and scores are loaded before item 12
                    // becomes current.
                    scrollOffset = 0;
                    GameCanvas.airfield = 1;
                    MenuPanel.selectItemByCode(12, 153);
                    GameCanvas.setState(103);
                    GameCanvas.loadScores();
                    GameCanvas.textBox.reset();
                    GameCanvas.textBox.initialized = true;
                    MenuPanel.selectItem(12, -1);
                    break;
                }
                case 105: {
                    // Shows dialog item 1 with the cursor on the choice whose target is 107.
                    GameCanvas.setState(100);
                    MenuPanel.selectItemByCode(1, 107);
                    break;
                }
                case 106: {
                    GameCanvas.exitGame();
                    break;
                }
                case 107: {
                    GameCanvas.menuOpen = true;
                    GameCanvas.setState(80);
                    MenuPanel.selectItem(0, -1);
                    break;
                }
                case 108: {
                    // Opens the picture viewer, item 15, at its first row in state 106; back from
                    // there returns to the state that came before.
                    GameCanvas.setState(106);
                    MenuPanel.selectItem(15, 1);
                    break;
                }
                case 109: 
                case 110: 
                case 111: 
                case 112: 
                case 113: {
                    if (GameCanvas.inRound) {
                        // During a round the panel is centred vertically again before it opens.
                        MenuPanel.itemParams[14][1] = (GameCanvas.layout[3] - GameCanvas.layout[41]) / 2;
                    }
                    // Only from the main-list state 80 is the panel opened with the tab picture
                    // drawn behind it.
                    boolean on = GameCanvas.getState() == 80;
                    // Actions 109 to 113 open panel tabs 0 to 4. The picture is shown only when
                    // the state was 80.
                    MenuPanel.openPanel(action - 109, on, false);
                    break;
                }
                case 115: {
                    // Targets of item 3: after setting sound the game moves to state 30.
                    GameCanvas.setSound(true);
                    GameCanvas.setState(30);
                    break;
                }
                case 116: {
                    GameCanvas.setSound(false);
                    GameCanvas.setState(30);
                    break;
                }
                case 117: {
                    // Targets of item 4 run at once on each move. Outside a round, switching sound
                    // on also refreshes the sound UI.
                    GameCanvas.setSound(true);
                    if (GameCanvas.inRound) break;
                    GameCanvas.refreshSoundUi();
                    break;
                }
                case 118: {
                    GameCanvas.setSound(false);
                    break;
                }
                case 129: {
                    GameCanvas.showInfo();
                    break;
                }
                case 130: {
                    GameCanvas.setMusic(true);
                    GameCanvas.saveState();
                    GameCanvas.setState(30);
                    break;
                }
                case 131: {
                    GameCanvas.setMusic(false);
                    GameCanvas.saveState();
                    GameCanvas.setState(30);
                    break;
                }
                case 132: {
                    GameCanvas.setMusic(true);
                    GameCanvas.saveState();
                    break;
                }
                case 133: {
                    GameCanvas.setMusic(false);
                    GameCanvas.saveState();
                    break;
                }
                case 139: {
                    // Opens the records dialog (item 10) on the choice that returns, in state 101.
                    MenuPanel.selectItemByCode(10, 141);
                    GameCanvas.setState(101);
                    break;
                }
                // The records are deleted and read again, so every figure starts from zero; a
                // collection is requested in between.
                case 140: {
                    GameCanvas.deleteScores();
                    System.gc();
                    GameCanvas.loadScores();
                    GameCanvas.saveState();
                    GameCanvas.setState(102);
                    break;
                }
                case 141: {
                    GameCanvas.setState(90);
                    MenuPanel.selectItem(6, -1);
                    break;
                }
                case 142: 
                case 143: 
                case 144: 
                case 145: {
                    // Each choice configures the play screen and then hides entry 108 of item 2,
                    // matching the in-round layout that is switched on below.
                    switch (action) {
                        case 142: {
                            MenuPanel.configureScreen(0, 51, 31, 50, 4, 59, 35, 58, 0);
                            break;
                        }
                        case 143: {
                            MenuPanel.configureScreen(1, 53, 32, 52, 2, 61, 36, 60, 0);
                            break;
                        }
                        case 144: {
                            MenuPanel.configureScreen(2, 55, 33, 54, 4, 63, 37, 62, 11);
                            break;
                        }
                        case 145: {
                            MenuPanel.configureScreen(3, 49, 30, 48, 3, 57, 34, 56, 0);
                        }
                    }
                    MenuPanel.setItemFlag(2, MenuPanel.findIndexOfCode(2, 108), true);
                    MenuPanel.updateItem(2);
                    GameCanvas.setState(70);
                    GameCanvas.inRound = true;
                    break;
                }
                case 146: {
                    // Item 7's resume choice.
                    GameCanvas.resumeRound();
                    GameCanvas.enterRound();
                    break;
                }
                case 149: {
                    // Opens the leave dialog (item 8) on the choice that stays in the round.
                    MenuPanel.selectItemByCode(8, 151);
                    break;
                }
                case 150: 
                case 157: {
                    if (action == 150) {
                        GameCanvas.resetProgress();
                    }
                    // Leaving for the main list shows entry 108 of item 2 again and turns off
                    // the in-round layout. Only 150 also resets progress.
                    MenuPanel.setItemFlag(2, MenuPanel.findIndexOfCode(2, 108), false);
                    MenuPanel.updateItem(2);
                    GameCanvas.inRound = false;
                    GameCanvas.menuOpen = false;
                    GameCanvas.setState(80);
                    MenuPanel.selectItem(0, -1);
                    break;
                }
                case 151: {
                    // The second choice of item 8 returns to the in-round menu without a state
                    // change.
                    MenuPanel.selectItem(7, -1);
                    break;
                }
                case 152: 
                case 153: 
                case 154: 
                case 155: {
                    // Item 12's four slots map to airfields 0 to 3. Each move resets the text box
                    // and reloads the scores of the chosen airfield.
                    GameCanvas.airfield = action - 152;
                    GameCanvas.textBox.reset();
                    GameCanvas.textBox.initialized = true;
                    GameCanvas.loadScores();
                    break;
                }
                case 156: {
                    // Item 16's start choice marks the overlay ready, starts the music and enters
                    // the round.
                    GameCanvas.overlay.initialized = true;
                    GameCanvas.startMusic();
                    GameCanvas.enterRound();
                    break;
                }
                case 158: {
                    // Actions 158 and 159 scroll the panel text one line, up to 0 or down to
                    // scrollRange. They do nothing while the text fits.
                    if (scrollDisabled) break;
                    if (sliderValue > 0) {
                        --sliderValue;
                        break;
                    }
                    sliderValue = 0;
                    break;
                }
                case 159: {
                    if (scrollDisabled) break;
                    if (sliderValue < scrollRange) {
                        ++sliderValue;
                        break;
                    }
                    sliderValue = scrollRange;
                    break;
                }
                case 160: {
                    // Pages the stats one row up, stopping at 0.
                    if (scrollOffset > 0) {
                        --scrollOffset;
                        break;
                    }
                    scrollOffset = 0;
                    break;
                }
                case 161: {
                    // The stats view holds six rows, layout[39] of them shown, so scrollOffset
                    // ranges from 0 to 6 - layout[39].
                    if (scrollOffset < 6 - GameCanvas.layout[39]) {
                        ++scrollOffset;
                        break;
                    }
                    scrollOffset = 6 - GameCanvas.layout[39];
                    break;
                }
            }
            // Every case except -2 ends here.
            break;
        }
    }

    /**
     * Writes the chosen airfield into GameCanvas: its stage and background sheets, and the first
     * stage frame of each lane.
     */
    private static void configureScreen(int airfield, int rowA, int stageIndex, int colA, int colB, int wA, int backgroundSheet, int wC, int fourthLane) {
        // Sets mode values and lane frames that are the same for every airfield; only the fourth
        // lane's value differs, coming from fourthLane.
        GameCanvas.airfield = airfield;
        GameCanvas.modeFlag = 1;
        GameCanvas.modeCode = 2;
        GameCanvas.rowA = rowA;
        GameCanvas.stageIndex = stageIndex;
        GameCanvas.colA = colA;
        GameCanvas.colB = colB;
        GameCanvas.wA = wA;
        GameCanvas.backgroundSheet = backgroundSheet;
        GameCanvas.wC = wC;
        GameCanvas.laneAngles[0] = 0;
        GameCanvas.laneAngles[1] = 4;
        GameCanvas.laneAngles[2] = 8;
        GameCanvas.laneAngles[3] = fourthLane;
    }

    static void reselect() {
        // Runs one input step on the current item without the airfield update that reselectPanel
        // adds.
        MenuPanel.focusItem(MenuPanel.currentIndex);
    }

    /**
     * One input step per frame for an item. It advances the timers, moves the selection on
     * direction keys with wrap-around and window scrolling, and runs targets for confirm, back and
     * the immediate-change types. Last, it sets the soft-key labels.
     */
    static void focusItem(int itemIdx) {
        int[] codes = MenuPanel.itemCodes[itemIdx];
        int slotA = MenuPanel.slotCount(itemIdx) + 1;
        int slotB = MenuPanel.slotCount(itemIdx) + 2;
        // Both counters change on every call, including the recursive call for an embedded row, so
        // they advance twice in frames where such a row is selected.
        ++frameCounter;
        --inputCooldown;
        // A list without a selection gets its first free slot, so the codes lookups below have a
        // slot to read.
        if (MenuPanel.itemTypes[itemIdx] != 1000 && MenuPanel.selectedIndex[itemIdx] <= 0) {
            MenuPanel.selectedIndex[itemIdx] = MenuPanel.firstFreeSlot(itemIdx);
        }
        if (currentIndex == itemIdx) {
            --upArrowState;
            --downArrowState;
            --leftArrowState;
            --rightArrowState;
        }
        // Item 4 ignores input while skipCount lasts; the counters above have already moved.
        if (itemIdx == 4 && --skipCount >= 0) {
            return;
        }
        switch (MenuPanel.itemTypes[itemIdx]) {
            case 1000: 
            case 1001: 
            case 1002: 
            case 1003: 
            case 1004: 
            case 1005: 
            case 1006: {
                boolean right;
                boolean left;
                int moved;
                int horiz;
                // When the selected row embeds another item, that item handles the keys first with
                // its own key masks. In item 6 this lets the sound and music pickers change
                // sideways while item 6 moves up and down.
                if (MenuPanel.itemTypes[itemIdx] != 1000 && MenuPanel.isItemCode(codes[MenuPanel.selectedIndex[itemIdx]])) {
                    MenuPanel.focusItem(MenuPanel.itemCodeToIndex(codes[MenuPanel.selectedIndex[itemIdx]]));
                }
                moved = 0;
                // Types 1002, 1003, 1005 and 1006 react to single presses of the sideways masks
                // and light the left or right arrow. The other types also accept held keys of the
                // vertical masks and light the up or down arrow.
                if (MenuPanel.itemTypes[itemIdx] == 1002 || MenuPanel.itemTypes[itemIdx] == 1003 || MenuPanel.itemTypes[itemIdx] == 1005 || MenuPanel.itemTypes[itemIdx] == 1006) {
                    left = GameCanvas.isPressed(32784L);
                    right = GameCanvas.isPressed(65600L);
                    horiz = 0;
                } else {
                    left = GameCanvas.isHeld(131076L) || GameCanvas.isPressed(131076L);
                    right = GameCanvas.isHeld(262400L) || GameCanvas.isPressed(262400L);
                    horiz = 1;
                }
                if (left && inputCooldown < 0) {
                    if (horiz != 0) {
                        MenuPanel.setUpDownArrows(6, 0);
                    } else {
                        MenuPanel.setLeftRightArrows(6, 0);
                    }
                    if (MenuPanel.itemTypes[itemIdx] != 1000) {
                        int prevSlot;
                        // At the first free slot, left wraps to the last free slot and shows it as
                        // the window's bottom row. Example: free slots 1 to 6 with window 3 give
                        // selection 6 and firstVisible 4. If there are fewer free slots than the
                        // window, the window starts at the first free slot.
                        if ((prevSlot = MenuPanel.previousFreeSlot(itemIdx, MenuPanel.selectedIndex[itemIdx])) == -1) {
                            MenuPanel.selectedIndex[itemIdx] = MenuPanel.lastFreeSlot(itemIdx);
                            MenuPanel.firstVisible[itemIdx] = MenuPanel.stepBackFreeSlots(itemIdx, MenuPanel.selectedIndex[itemIdx], MenuPanel.visibleCount[itemIdx] - 1);
                            if (MenuPanel.firstVisible[itemIdx] == -1) {
                                MenuPanel.firstVisible[itemIdx] = MenuPanel.firstFreeSlot(itemIdx);
                            }
                            moved = 1;
                            inputCooldown = itemIdx == 14 ? 2 : 4;
                        } else {
                            // Moving above the window's top row scrolls the window up by that row.
                            if (prevSlot < MenuPanel.firstVisible[itemIdx]) {
                                MenuPanel.firstVisible[itemIdx] = prevSlot;
                            }
                            MenuPanel.selectedIndex[itemIdx] = prevSlot;
                            moved = 1;
                            inputCooldown = itemIdx == 14 ? 2 : 4;
                        }
                    } else {
                        moved = 1;
                        inputCooldown = itemIdx == 14 ? 2 : 4;
                    }
                }
                if (right && inputCooldown < 0) {
                    if (horiz != 0) {
                        MenuPanel.setUpDownArrows(0, 6);
                    } else {
                        MenuPanel.setLeftRightArrows(0, 6);
                    }
                    if (MenuPanel.itemTypes[itemIdx] != 1000) {
                        int nextSlot;
                        // Past the last free slot, the selection wraps to the first free slot and
                        // the window starts there.
                        if ((nextSlot = MenuPanel.nextFreeSlot(itemIdx, MenuPanel.selectedIndex[itemIdx])) == -1) {
                            MenuPanel.selectedIndex[itemIdx] = MenuPanel.firstFreeSlot(itemIdx);
                            MenuPanel.firstVisible[itemIdx] = MenuPanel.selectedIndex[itemIdx];
                            moved = 1;
                            inputCooldown = itemIdx == 14 ? 2 : 4;
                        } else {
                            // lastShown is the window's bottom row. Moving below it scrolls the
                            // window down by one free slot, but a window that already reaches past
                            // the end (-1) does not scroll.
                            int lastShown = MenuPanel.stepFreeSlots(itemIdx, MenuPanel.firstVisible[itemIdx], MenuPanel.visibleCount[itemIdx] - 1);
                            if (nextSlot > lastShown && lastShown != -1) {
                                MenuPanel.firstVisible[itemIdx] = MenuPanel.nextFreeSlot(itemIdx, MenuPanel.firstVisible[itemIdx]);
                            }
                            MenuPanel.selectedIndex[itemIdx] = nextSlot;
                            moved = 1;
                            inputCooldown = itemIdx == 14 ? 2 : 4;
                        }
                    } else {
                        moved = 1;
                        inputCooldown = itemIdx == 14 ? 2 : 4;
                    }
                }
                // A 1000 panel has no selection: one direction runs targets[1] and the other
                // targets[2].
                if (moved != 0 && MenuPanel.itemTypes[itemIdx] == 1000) {
                    if (right) {
                        MenuPanel.runAction(MenuPanel.itemTargets[itemIdx][1]);
                    } else if (left) {
                        MenuPanel.runAction(MenuPanel.itemTargets[itemIdx][2]);
                    }
                }
                // 1003 and 1006 items apply each move at once by running the new slot's target.
                if (moved != 0 && (MenuPanel.itemTypes[itemIdx] == 1003 || MenuPanel.itemTypes[itemIdx] == 1006)) {
                    MenuPanel.runAction(MenuPanel.itemTargets[itemIdx][MenuPanel.selectedIndex[itemIdx]]);
                }
                // The confirm key runs the left soft key's target; for most lists that is -2,
                // which runs the selected row.
                if (GameCanvas.isPressed(20512L) && MenuPanel.itemTypes[itemIdx] != 1000) {
                    MenuPanel.runAction(MenuPanel.itemTargets[itemIdx][slotA]);
                    return;
                }
                // The back key runs the right soft key's target, unless that label is code 53 or
                // the item is a panel, in which case -3 goes back.
                if (GameCanvas.isPressed(8192L)) {
                    if (MenuPanel.itemTypes[itemIdx] != 1000 && codes[slotB] != 53) {
                        MenuPanel.runAction(MenuPanel.itemTargets[itemIdx][slotB]);
                        return;
                    }
                    MenuPanel.runAction(-3);
                    return;
                }
                if (MenuPanel.itemTypes[itemIdx] != 1000) {
                    // While an embedded row is selected and the left label is code 37, the left
                    // key shows code 53 instead.
                    if (MenuPanel.isItemCode(codes[MenuPanel.selectedIndex[itemIdx]]) && codes[slotA] == 37) {
                        GameCanvas.setSoftKeys(53, codes[slotB]);
                        return;
                    }
                    if (GameCanvas.getState() == 107) {
                        // After state 107 the right label is permanently set to 38 in this item's
                        // codes.
                        codes[slotB] = 38;
                    }
                    GameCanvas.setSoftKeys(codes[slotA], codes[slotB]);
                    return;
                }
                GameCanvas.setSoftKeys(53, 38);
            }
        }
    }

    public static void paint(Graphics graphics) {
        MenuPanel.paintItem(graphics, MenuPanel.currentIndex, 0);
    }

    /**
     * Draws one item at a vertical offset y. paint passes 0, a parent list passes the row position
     * of an embedded item, and paintRecords passes cursorY. Each drawing branch resets the clip it
     * changes.
     */
    public static void paintItem(Graphics graphics, int itemIdx, int y) {
        if (GameCanvas.sheets == null) {
            return;
        }
        int[] codes = MenuPanel.itemCodes[itemIdx];
        int[] params = MenuPanel.itemParams[itemIdx];
        int sel = MenuPanel.selectedIndex[itemIdx];
        int count = MenuPanel.countFreeSlots(itemIdx);
        int type = MenuPanel.itemTypes[itemIdx];
        graphics.setClip(0, 0, GameCanvas.clipWidth, GameCanvas.clipHeight);
        switch (type) {
            case 1000: {
                boolean showPrev = false;
                boolean showNext = false;
                int wide = params[6];
                // cx is the vertical centre of the panel (params[1] plus half its height). dy is
                // half the height less half the margin, so the arrows sit just outside the box
                // edge, params[4] further out.
                int cx = params[1] + (params[2] >> 1);
                int dy = (params[2] >> 1) - (MenuPanel.selectionMargin >> 1);
                int bob = MenuPanel.bobOffset(frameCounter);
                if (params[5] == 0) {
                    // When the bottom arrow's centre would fall below layout[5] + layout[3], the
                    // panel and its arrows move up by one arrow frame height.
                    if (cx + dy + params[4] + y + 4 + (GameCanvas.sheets[4].frameHeight(3) >> 1) > GameCanvas.layout[5] + GameCanvas.layout[3]) {
                        y -= GameCanvas.sheets[4].frameHeight(3);
                    }
                    int rowY = params[1] + y;
                    MenuPanel.drawScrollBar(graphics, params[0], rowY);
                    showPrev = MenuPanel.canScrollUp();
                    showNext = MenuPanel.canScrollDown();
                } else if (params[5] == 1) {
                    // The records arrows follow scrollOffset instead of the panel slider.
                    showPrev = MenuPanel.hasPrevious();
                    showNext = MenuPanel.hasNext();
                }
                if (showPrev) {
                    MenuPanel.drawTopArrow(graphics, params[0] + (wide >> 1), cx - dy - params[4] + y, bob);
                }
                if (showNext) {
                    // On a mirrored screen, the bottom arrow of item 13 sits at half the usual
                    // distance.
                    if (GameCanvas.mirrored && itemIdx == 13) {
                        dy >>= 1;
                    }
                    MenuPanel.drawBottomArrow(graphics, params[0] + (wide >> 1), cx + dy + params[4] + y, bob);
                    break;
                }
                break;
            }
            case 1001: 
            case 1004: {
                int visA;
                int shown = (visA = MenuPanel.visibleCount[itemIdx]) <= count ? visA : count;
                // The shown rows are centred on the item's middle. Example: middle 100, 5 rows and
                // step 20 give startY 100 - 4 * 10 = 60, so the rows sit at 60, 80, 100, 120 and
                // 140.
                int startY = y + (params[1] + (params[2] >> 1) - (shown - 1) * (params[3] >> 1));
                int anyIcon = 0;
                int walk = MenuPanel.firstVisible[itemIdx];
                int k = 0;
                // Looks for an embedded item among the shown rows. When there is one, the frame
                // width comes from layout[35] instead of the text widths.
                while (k < shown) {
                    if (MenuPanel.isItemCode(codes[walk])) {
                        anyIcon = 1;
                        break;
                    }
                    ++k;
                    walk = MenuPanel.nextFreeSlot(itemIdx, walk);
                }
                // Item 6 always takes its frame width from layout[35], as its pickers are wider
                // than the texts.
                if (itemIdx == 6) {
                    anyIcon = 1;
                }
                int baseX = params[0];
                int iconW = GameCanvas.sheets[4].frameWidth(14) + GameCanvas.layout[67];
                // iconH is the frame width. Without an embedded row it is the widest text plus
                // three times iconW; for example 80 + 3 * 12 = 116.
                int iconH = anyIcon != 0 ? GameCanvas.layout[35] : MenuPanel.maxWidths[itemIdx] + iconW * 3;
                // A centred list (bit 1 of params[7]) puts the frame's left edge half a frame
                // width left of params[0]. Item 17 does the same, and other centred lists use half
                // the widest text plus iconW. A list that is not centred starts iconW left of
                // params[0].
                int leftX = (params[7] & 1) != 0 ? (anyIcon != 0 ? baseX - (iconH >> 1) : baseX - (itemIdx != 17 ? (MenuPanel.maxWidths[itemIdx] >> 1) - iconW : iconH >> 1)) : baseX - iconW;
                int more = shown < count ? 1 : 0;
                int bob = MenuPanel.bobOffset(frameCounter);
                int arrowSize = GameCanvas.sheets[4].frameHeight(24);
                int upY = 0;
                int downY = 0;
                // Scroll arrows appear only when some free rows are outside the window. They sit
                // params[4] beyond the first and last row.
                if (more != 0) {
                    int mid = params[1] + params[2] / 2;
                    int half = (shown - 1) * params[3] / 2;
                    upY = mid - half - params[4] + y - (arrowSize >> 1);
                    downY = mid + half + params[4] + y - (arrowSize >> 2);
                }
                if (params[6] == 1) {
                    int gap = GameCanvas.iconSize(3, 0);
                    int arrowH;
                    int arrowY;
                    // With arrows, the frame reaches from above the up arrow to below the down
                    // arrow; without them it is the item's own box grown by gap on each side.
                    if (more != 0) {
                        arrowY = upY - 4 - gap;
                        arrowH = downY + 16 + gap + (gap >> 1) - arrowY;
                    } else {
                        arrowY = params[1] - gap;
                        arrowH = params[2] + (gap << 1);
                    }
                    int offX = 0;
                    int offY = 0;
                    if (itemIdx == 2) {
                        offX = GameCanvas.layout[42];
                        offY = GameCanvas.layout[43];
                    }
                    // Item 7 uses drawBar in place of the frame box.
                    if (itemIdx != 7) {
                        GameCanvas.drawBox(graphics, leftX, arrowY - offX, iconH, arrowH + offY, 3, 0, 1, 2, 3, 0, false);
                    }
                    if (itemIdx == 7) {
                        MenuPanel.drawBar(graphics, arrowH, arrowY);
                    }
                }
                if (more != 0) {
                    int gapX = 0;
                    // A list that is not centred moves the arrows right by half an arrow width,
                    // and the bottom arrow further by the x shift of the last shown row.
                    if ((params[7] & 1) == 0) {
                        gapX = GameCanvas.sheets[4].frameWidth(2) >> 1;
                    }
                    MenuPanel.drawTopArrow(graphics, params[0] + gapX, upY, bob);
                    if ((params[7] & 1) == 0) {
                        gapX += (shown - 1) * params[8];
                    }
                    MenuPanel.drawBottomArrow(graphics, params[0] + gapX, downY, bob);
                }
                int walkCode = MenuPanel.firstVisible[itemIdx];
                int j2 = 0;
                while (j2 < shown) {
                    int rowY = startY + j2 * params[3];
                    // Row j moves right by (j + 1) * params[8], so a non-zero params[8] lays the
                    // rows on a diagonal; for example, 10 puts them at x + 10, x + 20 and x + 30.
                    int iconX = params[0] + (j2 + 1) * params[8];
                    if (params[8] == 0 && (params[7] & 1) == 0) {
                        iconX = params[0] + GameCanvas.layout[25];
                    }
                    // An embedded item is drawn at this row's y. currentIndex points to it only
                    // while its row is selected, so it draws its active frame and arrows, and the
                    // old value is put back afterwards.
                    if (MenuPanel.isItemCode(codes[walkCode])) {
                        int savedIdx = currentIndex;
                        int target = MenuPanel.itemCodeToIndex(codes[walkCode]);
                        if (walkCode == MenuPanel.selectedIndex[itemIdx]) {
                            MenuPanel.currentIndex = target;
                        }
                        MenuPanel.paintItem(graphics, target, rowY);
                        MenuPanel.currentIndex = savedIdx;
                    } else {
                        GameCanvas.setTextColor(params[5], GameCanvas.layout[24]);
                        int w = MenuPanel.itemWidths[itemIdx][walkCode];
                        int textX = iconX;
                        int textY = rowY;
                        // textX and textY repeat the anchor shift that the alignment bits cause,
                        // so the box fits the text. drawText itself gets the raw anchor and the
                        // bits.
                        if ((params[7] & 0x20) != 0) {
                            textY -= GameCanvas.lineHeight;
                        } else if ((params[7] & 2) != 0) {
                            textY -= GameCanvas.lineHeight >> 1;
                        }
                        if ((params[7] & 1) != 0) {
                            textX -= w >> 1;
                        } else if ((params[7] & 8) != 0) {
                            textX -= w;
                        }
                        int boxFrame;
                        boolean boxSel;
                        int boxFirst;
                        // The selected row uses frames from 18 and fill 2, and also gets the
                        // moving corner sprites; other rows use frames from 14 and fill 1.
                        if (walkCode != MenuPanel.selectedIndex[itemIdx]) {
                            boxFrame = 14;
                            boxFirst = 1;
                            boxSel = false;
                        } else {
                            boxFrame = 18;
                            boxFirst = 2;
                            boxSel = true;
                        }
                        int boxY = textY - (GameCanvas.lineHeight >> 3);
                        int boxH = GameCanvas.lineHeight + (GameCanvas.lineHeight >> 2);
                        int pad = GameCanvas.iconSize(4, boxFrame);
                        int padY = pad;
                        // The side padding is two thirds of the frame size; for example, a size of
                        // 9 gives 9 - 3 = 6.
                        int padW = pad - pad / 3;
                        GameCanvas.drawBox(graphics, textX - padW, boxY, w + (padW << 1), boxH, 4, boxFrame, boxFrame + 1, boxFrame + 2, boxFrame + 3, boxFirst, true);
                        GameCanvas.drawText(graphics, codes[walkCode], iconX, rowY, params[7]);
                        if (boxSel) {
                            // The four corners of sheet 42 sit bob pixels outward from the box
                            // corners, so they pulse with bobOffset.
                            GameCanvas.sheets[42].draw(graphics, 7, textX - padW - bob, boxY - bob, 0);
                            GameCanvas.sheets[42].draw(graphics, 8, textX - padW + w + (padW << 1) + bob, boxY - bob, 0);
                            GameCanvas.sheets[42].draw(graphics, 9, textX - padW - bob, boxY + boxH + bob, 0);
                            GameCanvas.sheets[42].draw(graphics, 10, textX - padW + w + (padW << 1) + bob, boxY + boxH + bob, 0);
                        }
                    }
                    ++j2;
                    walkCode = MenuPanel.nextFreeSlot(itemIdx, walkCode);
                }
                break;
            }
            case 1002: {
                int lines;
                int baseX = params[0];
                int rowY = params[1];
                int itemW = params[2];
                // Entry 0 of a 1002 item is the body text id, wrapped to width params[2].
                int textId = MenuPanel.getItemLength(itemIdx);
                if (itemIdx == 16) {
                    labelOffset = 15;
                } else {
                    labelOffset = 0;
                }
                GameCanvas.setTextColor(params[3], GameCanvas.layout[24]);
                // The frame is the wrapped lines plus four line heights tall; for example, 3 lines
                // at a line height of 14 give 98. Item 16 adds one and a half picture heights.
                int boxH = ((lines = GameCanvas.measureRows(textId, itemW)) + 4) * GameCanvas.lineHeight;
                if (itemIdx == 16) {
                    boxH += params[7] + (params[7] >> 1);
                }
                int extraY = 0;
                // arrowH is the frame's bottom edge. extraY records how far the frame moved so the
                // text can move with it.
                if (params[5] == 1) {
                    int gap = GameCanvas.iconSize(3, 0);
                    int arrowY = rowY - gap;
                    int arrowH = arrowY + boxH;
                    // During a round the frame is centred vertically within layout[3].
                    if (GameCanvas.inRound) {
                        // center the box vertically
                        int span = arrowH - arrowY;
                        int oldY = arrowY;
                        arrowY = GameCanvas.layout[3] - span >> 1;
                        extraY = oldY - arrowY;
                        arrowH = arrowY + span;
                    } else if (GameCanvas.layout[3] > GameCanvas.layout[2] && arrowY > (GameCanvas.layout[3] >> 1) + GameCanvas.offsetX && arrowH + GameCanvas.offsetX < GameCanvas.layout[3] - GameCanvas.layout[21]) {
                        arrowY += GameCanvas.offsetX;
                        extraY = -GameCanvas.offsetX;
                    }
                    // If the frame's bottom passes layout[3] - layout[21], item 16 loses that
                    // overflow plus a quarter line from its height, and any other item moves up by
                    // it.
                    if (arrowH > GameCanvas.layout[3] - GameCanvas.layout[21]) {
                        extraY = arrowH - (GameCanvas.layout[3] - GameCanvas.layout[21]) + (GameCanvas.lineHeight >> 2);
                        if (itemIdx == 16) {
                            boxH -= extraY;
                        } else {
                            arrowY -= extraY;
                        }
                    }
                    GameCanvas.drawBox(graphics, baseX - (itemW >> 1) - gap, arrowY, itemW + (gap << 1), boxH, 3, 0, 1, 2, 3, 0, false);
                }
                if (itemIdx == 16) {
                    // Item 16's text starts below the picture.
                    rowY += params[7] + (params[7] >> 1) + (GameCanvas.lineHeight >> 1);
                }
                GameCanvas.drawTextBlock(graphics, textId, baseX - itemW / 2, rowY - extraY - labelOffset, itemW, lines * GameCanvas.lineHeight, 0, 17);
                // Both choice boxes take the width measured for codes[1].
                int txtW = MenuPanel.itemWidths[itemIdx][1];
                // Selection 1 highlights the first choice; any other value highlights the second.
                int fA = sel == 1 ? 18 : 14;
                int fB = sel == 1 ? 2 : 1;
                int fC = sel == 1 ? 14 : 18;
                int fD = sel == 1 ? 1 : 2;
                boolean selA = sel == 1;
                boolean selB = sel != 1;
                GameCanvas.setTextColor(params[4], GameCanvas.layout[24]);
                // The choice row sits two lines below the text. The first choice is a quarter of
                // the width left of centre, and the second is half a width to its right.
                int itemY = rowY + (lines + 2) * GameCanvas.lineHeight;
                int itemX = baseX - itemW / 4;
                if (itemIdx == 16) {
                    itemY -= GameCanvas.lineHeight >> 1;
                }
                int textY = itemY - extraY;
                int yTop = textY - (GameCanvas.lineHeight >> 1);
                int xx = itemX - (txtW >> 1);
                int bob = MenuPanel.bobOffset(frameCounter);
                int padW = GameCanvas.iconSize(4, fA);
                GameCanvas.drawBox(graphics, xx - padW - GameCanvas.layout[51] / 2, yTop - (GameCanvas.lineHeight >> 3), txtW + (padW << 1) + GameCanvas.layout[51], GameCanvas.lineHeight + (GameCanvas.lineHeight >> 2), 4, fA, fA + 1, fA + 2, fA + 3, fB, true);
                if (selA) {
                    GameCanvas.sheets[42].draw(graphics, 7, xx - padW - bob - GameCanvas.layout[51] / 2, yTop - (GameCanvas.lineHeight >> 3) - bob, 0);
                    GameCanvas.sheets[42].draw(graphics, 8, xx - padW + txtW + (padW << 1) + bob + GameCanvas.layout[51] / 2, yTop - (GameCanvas.lineHeight >> 3) - bob, 0);
                    GameCanvas.sheets[42].draw(graphics, 9, xx - padW - bob - GameCanvas.layout[51] / 2, yTop - (GameCanvas.lineHeight >> 3) + GameCanvas.lineHeight + (GameCanvas.lineHeight >> 2) + bob, 0);
                    GameCanvas.sheets[42].draw(graphics, 10, xx - padW + txtW + (padW << 1) + bob + GameCanvas.layout[51] / 2, yTop - (GameCanvas.lineHeight >> 3) + GameCanvas.lineHeight + (GameCanvas.lineHeight >> 2) + bob, 0);
                }
                GameCanvas.drawText(graphics, codes[1], itemX, textY, 3);
                int itemX2 = itemX + itemW / 2;
                int xx2 = xx + itemW / 2;
                GameCanvas.drawBox(graphics, xx2 - padW - GameCanvas.layout[51] / 2, yTop - (GameCanvas.lineHeight >> 3), txtW + (padW << 1) + GameCanvas.layout[51], GameCanvas.lineHeight + (GameCanvas.lineHeight >> 2), 4, fC, fC + 1, fC + 2, fC + 3, fD, true);
                GameCanvas.drawText(graphics, codes[2], itemX2, textY, 3);
                if (!selB) break;
                GameCanvas.sheets[42].draw(graphics, 7, xx2 - padW - bob - GameCanvas.layout[51] / 2, yTop - (GameCanvas.lineHeight >> 3) - bob, 0);
                GameCanvas.sheets[42].draw(graphics, 8, xx2 - padW + txtW + (padW << 1) + bob + GameCanvas.layout[51] / 2, yTop - (GameCanvas.lineHeight >> 3) - bob, 0);
                GameCanvas.sheets[42].draw(graphics, 9, xx2 - padW - bob - GameCanvas.layout[51] / 2, yTop - (GameCanvas.lineHeight >> 3) + GameCanvas.lineHeight + (GameCanvas.lineHeight >> 2) + bob, 0);
                GameCanvas.sheets[42].draw(graphics, 10, xx2 - padW + txtW + (padW << 1) + bob + GameCanvas.layout[51] / 2, yTop - (GameCanvas.lineHeight >> 3) + GameCanvas.lineHeight + (GameCanvas.lineHeight >> 2) + bob, 0);
                break;
            }
            case 1003: 
            case 1005: 
            case 1006: {
                int sel2 = MenuPanel.selectedIndex[itemIdx];
                int valW = 0;
                int baseX = params[0];
                int padL = GameCanvas.sheets[4].frameWidth(4);
                int padR = GameCanvas.sheets[4].frameWidth(4);
                int drawX;
                int spanW;
                // A 1003 value is drawn centred on params[0] at the row y given by the parent. It
                // is highlighted while currentIndex equals this item, which the parent list
                // arranges while the row is selected.
                if (type == 1003) {
                    valW = MenuPanel.itemWidths[itemIdx][sel2];
                    drawX = baseX - (valW >> 1);
                    int yy = y - (GameCanvas.lineHeight >> 1);
                    int fA = currentIndex != itemIdx ? 14 : 18;
                    int fB = currentIndex != itemIdx ? 1 : 2;
                    int boxY = yy - (GameCanvas.lineHeight >> 3);
                    int boxH = GameCanvas.lineHeight + (GameCanvas.lineHeight >> 2);
                    int pad = GameCanvas.iconSize(4, fA);
                    spanW = pad - pad / 3;
                    GameCanvas.drawBox(graphics, drawX - spanW, boxY, valW + (spanW << 1), boxH, 4, fA, fA + 1, fA + 2, fA + 3, fB, true);
                    GameCanvas.setTextColor(params[3], GameCanvas.layout[24]);
                    GameCanvas.drawText(graphics, codes[sel2], params[0], y, 3);
                } else {
                    SpriteSheet lg = GameCanvas.sheets[43];
                    if (type == 1005) {
                        valW = params[4];
                        drawX = baseX - (params[4] >> 1);
                        int yy = y - (params[5] >> 1);
                        int fA = params[7];
                        int fB = params[8];
                        spanW = GameCanvas.iconSize(params[6], fA);
                        GameCanvas.drawBox(graphics, drawX - spanW, yy - spanW, params[4] + (spanW << 1), params[5] + (spanW << 1), params[6], fA, fA + 1, fA + 2, fA + 3, fB, false);
                        // The picture is clipped to its box, then the full clip is restored.
                        graphics.setClip(drawX, yy, params[4], params[5]);
                        lg.draw(graphics, codes[sel2], drawX + (params[4] >> 1), yy + (params[5] >> 1), 0);
                        graphics.setClip(0, 0, GameCanvas.clipWidth, GameCanvas.clipHeight);
                    } else {
                        int cW = lg.frameWidth(21);
                        int cH = lg.frameHeight(22);
                        int cW2 = lg.frameWidth(20);
                        int cH2 = lg.frameHeight(20);
                        spanW = cW;
                        // On a mirrored screen where layout[3] is below three quarters of
                        // layout[2], the frame moves left by a sixteenth of its width.
                        if (GameCanvas.mirrored && GameCanvas.layout[3] < GameCanvas.layout[2] - (GameCanvas.layout[2] >> 2)) {
                            drawX = GameCanvas.layout[2] - (cW2 >> 1) - (cW2 >> 4);
                        } else {
                            drawX = GameCanvas.layout[2] - (cW2 >> 1);
                        }
                        int yy = y + (cH2 >> 2);
                        // The picture is placed from the offsets of frame codes[sel2] + 1 and
                        // clipped to the inside of frame 20, inset by cW and cH. Frame 20 is drawn
                        // over it, and y moves below the frame so the arrows sit under it.
                        if (sel2 >= 0) {
                            int offX = (cW2 >> 1) - lg.offsetX(codes[sel2] + 1);
                            int offY = (cH2 >> 1) - lg.offsetY(codes[sel2] + 1);
                            graphics.setClip(drawX - (cW2 >> 1) + cW, yy - (cH2 >> 1) + cH, cW2 - (cW << 1), cH2 - (cH << 1));
                            lg.draw(graphics, codes[sel2], drawX - offX, yy - offY, 0);
                            graphics.setClip(0, 0, GameCanvas.clipWidth, GameCanvas.clipHeight);
                            lg.draw(graphics, 20, drawX, yy, 0);
                            y += (cH2 >> 1) + (cH2 >> 2) + (cH << 1);
                        }
                    }
                }
                // Sideways arrows are shown only on the item that takes input, spanning the value
                // width plus padding.
                if (MenuPanel.currentIndex == itemIdx) {
                    int arrowGap;
                    int bob = MenuPanel.bobOffset(frameCounter);
                    MenuPanel.drawLeftArrow(graphics, drawX - (arrowGap = spanW + 1) - padL, y, bob);
                    MenuPanel.drawRightArrow(graphics, drawX - arrowGap + (valW + (spanW << 1)) + padR, y, bob);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Each arrow uses its lit frame while its state is above zero and moves up to four pixels
     * toward the content with bob.
     */
    private static void drawTopArrow(Graphics graphics, int x, int y, int bob) {
        int frame = MenuPanel.upArrowState <= 0 ? 2 : 6;
        GameCanvas.sheets[4].draw(graphics, frame, x, y + bob, 0);
    }

    private static void drawBottomArrow(Graphics graphics, int x, int y, int bob) {
        int frame = MenuPanel.downArrowState <= 0 ? 3 : 7;
        GameCanvas.sheets[4].draw(graphics, frame, x, y - bob, 0);
    }

    private static void drawLeftArrow(Graphics graphics, int x, int y, int bob) {
        int frame = MenuPanel.leftArrowState <= 0 ? 0 : 4;
        GameCanvas.sheets[4].draw(graphics, frame, x + bob, y, 0);
    }

    private static void drawRightArrow(Graphics graphics, int x, int y, int bob) {
        int frame = MenuPanel.rightArrowState <= 0 ? 1 : 5;
        GameCanvas.sheets[4].draw(graphics, frame, x - bob, y, 0);
    }

    /**
     * Handles input for the active item, then sets airfield from the highlighted entry. For
     * targets 142 to 145 this is target - 142, otherwise it comes from the entry's text code.
     */
    static void reselectPanel() {
        MenuPanel.focusItem(MenuPanel.currentIndex);
        if (MenuPanel.currentIndex >= 0) {
            int idx;
            if ((idx = MenuPanel.selectedIndex[MenuPanel.currentIndex]) < 0) {
                return;
            }
            // A slot with a target from 142 to 145 gives airfield target - 142.
            if (MenuPanel.itemTargets[MenuPanel.currentIndex][idx] >= 142 && MenuPanel.itemTargets[MenuPanel.currentIndex][idx] <= 145) {
                GameCanvas.airfield = MenuPanel.itemTargets[MenuPanel.currentIndex][idx] - 142;
                return;
            }
            // Otherwise the picture code decides, with codes 18, 2, 12 and 7 giving airfields 0 to
            // 3, the same order as items 11 and 12.
            switch (MenuPanel.itemCodes[MenuPanel.currentIndex][idx]) {
                case 2: {
                    GameCanvas.airfield = 1;
                    break;
                }
                case 18: {
                    GameCanvas.airfield = 0;
                    break;
                }
                case 12: {
                    GameCanvas.airfield = 2;
                    break;
                }
                case 7: {
                    GameCanvas.airfield = 3;
                }
            }
        }
    }

    /**
     * Blanks both soft keys and, on key 32, leaves to item 7 during a round or to the main list
     * otherwise.
     */
    static void handleSoftKey() {
        GameCanvas.setSoftKeys(53, 53);
        if (GameCanvas.isPressed(32L)) {
            if (GameCanvas.inRound) {
                GameCanvas.setState(104);
                MenuPanel.selectItem(7, -1);
            } else {
                GameCanvas.menuOpen = true;
                GameCanvas.setState(80);
                MenuPanel.selectItem(0, -1);
            }
        }
    }

    /**
     * Uses the same bounds as actions 160 and 161, so each records arrow disappears at its end.
     */
    private static boolean hasPrevious() {
        if (MenuPanel.scrollOffset > 0) {
            return true;
        }
        return false;
    }

    private static boolean hasNext() {
        if (MenuPanel.scrollOffset < 6 - GameCanvas.layout[39]) {
            return true;
        }
        return false;
    }

    /**
     * Draws textId in a box across the screen, over the overlay during a round or over the
     * background otherwise, when background is true.
     */
    static void drawMessage(Graphics graphics, int textId, boolean background) {
        if (background) {
            if (GameCanvas.inRound) {
                GameCanvas.overlay.draw(graphics);
            } else {
                GameCanvas.drawBackground(graphics, true, true);
            }
        }
        GameCanvas.setTextColor(256, GameCanvas.layout[24]);
        // The block is the screen width less a sixteenth, less twice the margin layout[66].
        int w = GameCanvas.layout[2] - (GameCanvas.layout[2] >> 4) - 2 * GameCanvas.layout[66];
        int h = (GameCanvas.measureRows(textId, w) + 2) * GameCanvas.lineHeight + GameCanvas.lineHeight / 2;
        // The box is centred vertically and then raised by half of (height - (layout[27] +
        // layout[3]/16)).
        int y0 = h - (GameCanvas.layout[27] + (GameCanvas.layout[3] >> 4)) >> 1;
        // Example: layout[3] 320, h 100, layout[27] 60 give y1 = 110 and y0 = (100 - 80) >> 1 =
        // 10, so the box top is at 100.
        int y1 = GameCanvas.layout[3] - h >> 1;
        GameCanvas.drawBox(graphics, (GameCanvas.layout[2] >> 5) - GameCanvas.layout[66], y1 - y0, GameCanvas.layout[2] - (GameCanvas.layout[2] >> 4) + 2 * GameCanvas.layout[66], h, 3, 0, 1, 2, 3, 0, false);
        GameCanvas.setTextColor(256, GameCanvas.layout[24]);
        GameCanvas.drawTextBlock(graphics, textId, (GameCanvas.layout[2] >> 5) + GameCanvas.layout[66], y1 - y0, w, h, 0, 3);
    }

    /**
     * Records screen: layout[39] rows starting at scrollOffset, with a label and a value per row
     * for the current airfield, then the paging arrows (item 13) and the current item.
     */
    static void paintRecords(Graphics graphics) {
        GameCanvas.drawBackground(graphics, false, false);
        GameCanvas.drawTitle(graphics, 120, -1);
        short barW = GameCanvas.sheets[4].heights[3];
        short itemW = GameCanvas.sheets[6].heights[0];
        short itemH = GameCanvas.sheets[6].widths[0];
        int baseX = GameCanvas.layout[36] - itemH;
        int baseY = GameCanvas.layout[37] - (barW >> 1);
        int idx = MenuPanel.scrollOffset;
        int step = 0;
        // Draws layout[39] stat rows, starting at scrollOffset. Rows alternate label and value along
        // a diagonal of layout[25] by twice itemW per step.
        while (idx < MenuPanel.scrollOffset + GameCanvas.layout[39]) {
            int x0 = baseX + ((step << 1) + 1) * GameCanvas.layout[25];
            int y0 = baseY + ((step << 1) + 1) * (itemW << 1);
            // Rows 0 to 4 show a number from the per-airfield score arrays; row 5 shows the unit
            // with the most kills instead.
            if (idx < 5) {
                int icon = 0;
                switch (idx) {
                    case 0: {
                        icon = GameCanvas.bestScores[GameCanvas.airfield];
                        break;
                    }
                    case 1: {
                        icon = GameCanvas.averageScores[GameCanvas.airfield];
                        break;
                    }
                    case 2: {
                        icon = GameCanvas.playCounts[GameCanvas.airfield];
                        break;
                    }
                    case 3: {
                        icon = GameCanvas.totalScores[GameCanvas.airfield];
                        break;
                    }
                    case 4: {
                        icon = GameCanvas.peakUnits[GameCanvas.airfield];
                    }
                }
                GameCanvas.drawStat(graphics, 1, 0, icon, x0, y0, true, 0);
            }
            int x1 = baseX + (step << 1) * GameCanvas.layout[25];
            int y1 = baseY + (step << 1) * (itemW << 1);
            GameCanvas.setTextStyle(1);
            // The label text for row idx is text code idx + 78.
            GameCanvas.drawText(graphics, idx + 78, x1, y1, 0);
            if (idx == 5) {
                int best = 0;
                GameCanvas.textBox.sheetIndex = 48;
                int bestJ = 0;
                // Picks the first index with the largest kill total. Only a strictly larger value
                // replaces it, so when every total is 0, best stays 0.
                for (int k = 0; k < 11; ++k) {
                    int v = GameCanvas.killTotals[GameCanvas.airfield][k];
                    if (bestJ >= v) continue;
                    bestJ = v;
                    best = k;
                }
                SpriteSheet lg = GameCanvas.sheets[48];
                int tx = x0 + (lg.widths[lg.frameStart[best][0]] >> 1);
                SpriteSheet lg1 = GameCanvas.sheets[48];
                int ty = y1 + lg1.heights[lg1.frameStart[best][0]];
                // A best index of 0 shows text 148 instead of a unit picture.
                if (best != 0) {
                    int ty2 = ty + (GameCanvas.lineHeight >> 1);
                    GameCanvas.textBox.angle = best;
                    GameCanvas.textBox.setPos(tx, ty2);
                    GameCanvas.textBox.draw(graphics);
                    GameCanvas.textBox.initialized = false;
                } else {
                    GameCanvas.drawText(graphics, 148, tx, ty + (GameCanvas.lineHeight + (GameCanvas.lineHeight >> 1)), 0);
                }
            }
            ++idx;
            ++step;
        }
        // The arrows and the current item are drawn last, over the rows.
        MenuPanel.paintItem(graphics, 13, 0);
        MenuPanel.paintItem(graphics, MenuPanel.currentIndex, GameCanvas.cursorY);
    }

    /**
     * Draws the frame of the in-round menu, but only while item 7 is current. Two white strips and
     * frame 0 of sheet 7 mark the bar's end column.
     */
    private static void drawBar(Graphics graphics, int height, int top) {
        if (currentIndex == 7) {
            short barW = GameCanvas.sheets[3].widths[0];
            int halfH = GameCanvas.sheets[7].heights[0] >> 1;
            int barTotal = GameCanvas.layout[46] + (barW << 2);
            // The bar is centred; for example, layout[2] 240 and barTotal 140 give barX 50.
            int barX = GameCanvas.layout[2] - barTotal >> 1;
            graphics.setClip(barX, top, barTotal, height);
            GameCanvas.drawBox(graphics, barX, top, barTotal, height, 3, 0, 1, 2, 3, 0, false);
            int endX = barX + barTotal - barW - GameCanvas.sheets[7].widths[0] / 2;
            graphics.setColor(16777215);
            // Two 7-pixel strips sit on either side of the bar's end column, inset by layout[67] at
            // the top and bottom.
            graphics.fillRect(endX + 3, top + GameCanvas.layout[67], 7, height - (GameCanvas.layout[67] << 1));
            graphics.fillRect(endX - 10, top + GameCanvas.layout[67], 7, height - (GameCanvas.layout[67] << 1));
            GameCanvas.sheets[7].draw(graphics, 0, endX + 1, top + height + barW - (barW << 1) - halfH, 0);
            graphics.setClip(0, 0, GameCanvas.clipWidth, GameCanvas.clipHeight);
        }
    }

    /**
     * Opens panel tab tabIdx. It stores the tab's picture and text, measures the wrapped text,
     * resets the scroll position and sizes the thumb. Unless keepSelection is set, it then makes
     * item 14 current.
     */
    private static void openPanel(int tabIdx, boolean hasIconFlag, boolean keepSelection) {
        MenuPanel.focusedIndex = tabIdx;
        MenuPanel.iconFrame = MenuPanel.itemImages[tabIdx << 1];
        MenuPanel.labelFrame = MenuPanel.itemImages[(tabIdx << 1) + 1];
        MenuPanel.hasIcon = hasIconFlag;
        GameCanvas.setSoftKeys(53, GameCanvas.backLabel);
        GameCanvas.setTextStyle(2);
        MenuPanel.rowHeight = GameCanvas.lineHeight;
        MenuPanel.lineCount = GameCanvas.measureRows(MenuPanel.labelFrame, MenuPanel.panelWidth - GameCanvas.layout[67]);
        MenuPanel.sliderValue = 0;
        // Divisions below run only when scrollRange is above zero, so lineCount is above zero too.
        MenuPanel.visibleLines = MenuPanel.panelHeight / MenuPanel.rowHeight;
        MenuPanel.scrollDisabled = (scrollRange = MenuPanel.lineCount - MenuPanel.visibleLines) <= 0;
        if (!MenuPanel.scrollDisabled) {
            // thumb size is proportional to the visible share; leftover pixels go to the thumb
            MenuPanel.barHeight = MenuPanel.panelHeight - GameCanvas.layout[67];
            // The thumb covers the visible share, and the rounding rest goes to the thumb.
            // Example: bar 100, 15 lines, 8 visible give range 7, hidden 46, thumb 54 and step 6.
            // The rest is 100 - (42 + 54) = 4, so the thumb becomes 58.
            int hidden = MenuPanel.scrollRange * MenuPanel.barHeight / MenuPanel.lineCount;
            MenuPanel.sliderRemainder = MenuPanel.barHeight - hidden;
            MenuPanel.sliderStep = (MenuPanel.barHeight - MenuPanel.sliderRemainder) / MenuPanel.scrollRange;
            int rest = MenuPanel.barHeight - (MenuPanel.scrollRange * MenuPanel.sliderStep + MenuPanel.sliderRemainder);
            MenuPanel.sliderRemainder += rest;
        }
        // On a screen wider than layout[6] * 1.2 the panel is centred. Otherwise inRound centres
        // it with room for the bar, and anything else uses the fixed left edge.
        int x0 = GameCanvas.layout[2] > GameCanvas.layout[6] + GameCanvas.layout[6] / 5 ? GameCanvas.layout[2] - MenuPanel.panelWidth >> 1 : (GameCanvas.inRound ? GameCanvas.layout[2] - (MenuPanel.panelWidth + GameCanvas.layout[67]) >> 1 : GameCanvas.layout[30]);
        MenuPanel.itemParams[14][0] = x0;
        // A rebuild passes true so the current item stays as it was; the scroll position still
        // returns to 0.
        if (!keepSelection) {
            MenuPanel.selectItem(14, -1);
        }
    }

    /**
     * Used with canScrollDown by paintItem to decide which panel arrows to draw.
     */
    private static boolean canScrollUp() {
        if (MenuPanel.sliderValue > 0) {
            return true;
        }
        return false;
    }

    private static boolean canScrollDown() {
        if (MenuPanel.sliderValue < MenuPanel.scrollRange) {
            return true;
        }
        return false;
    }

    /**
     * Draws the text panel at (x, y): an optional background and tab picture, a bordered box, the
     * clipped text from line sliderValue, and the scroll bar when scrolling is possible.
     */
    private static void drawScrollBar(Graphics graphics, int x, int y) {
        if (MenuPanel.hasIcon) {
            GameCanvas.drawBackground(graphics, false, true);
            GameCanvas.drawScreenImage(graphics, MenuPanel.iconFrame);
        }
        GameCanvas.setTextStyle(2);
        GameCanvas.drawBox(graphics, x - MenuPanel.selectionMargin, y - MenuPanel.selectionMargin, MenuPanel.panelWidth + 3 * MenuPanel.selectionMargin, MenuPanel.panelHeight + 2 * MenuPanel.selectionMargin, 3, 0, 1, 2, 3, 0, false);
        graphics.setClip(x, y, MenuPanel.panelWidth, MenuPanel.panelHeight);
        GameCanvas.setTextStyle(2);
        // The text is clipped to the panel, and sliderValue selects its first shown line.
        GameCanvas.drawTextBlock(graphics, MenuPanel.labelFrame, x, y, MenuPanel.panelWidth - GameCanvas.layout[67], MenuPanel.panelHeight, MenuPanel.sliderValue, 6);
        graphics.setClip(0, 0, GameCanvas.clipWidth, GameCanvas.clipHeight);
        int barX = x + MenuPanel.panelWidth + (MenuPanel.selectionMargin >> 1);
        int barY = y + GameCanvas.layout[67];
        if (!MenuPanel.scrollDisabled) {
            graphics.setColor(12853809);
            graphics.fillRect(barX, barY, GameCanvas.layout[67], MenuPanel.barHeight);
            // The thumb starts sliderValue * sliderStep below the track top and is sliderRemainder
            // tall. With step 6, thumb 58 and range 7, the last position puts it at 42 to 100, the
            // track's end.
            GameCanvas.drawBox(graphics, barX - (GameCanvas.layout[67] >> 1), barY + MenuPanel.sliderValue * MenuPanel.sliderStep, GameCanvas.layout[67] + GameCanvas.layout[66] + (GameCanvas.layout[65] >> 1), MenuPanel.sliderRemainder, 3, 4, 5, 6, 7, 3, false);
        }
    }
}

/*
 * Shows a paged briefing or dialogue text one character per frame and handles the keys that
 * finish, turn or leave a page. loadText or loadDialogue copies a string array from GameText into
 * per-line char arrays and resets the page. Each frame, render calls drawText, which draws the
 * revealed part of the current page and grows charsShown. update reads game.keyAction to complete
 * the page, turn it, or hand control back by changing game.screenState. While game.showOverlay is
 * set, pages are tied to the hints in game.gameState.hints, and a slice of a portrait image is
 * drawn beside the text.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;

public class TypewriterText {

    public MenuScreen renderer;
    public GameView game;
    /**
     * One char array per text line. An empty line stays null, and drawText never reads it because
     * its length is 0.
     */
    public char[][] lines;
    public int lineCount;
    public int[] lineLengths;
    /**
     * Count of grid cells revealed on the current page, in row order. Setting it to visibleRows *
     * visibleCols marks the page as fully shown for update.
     */
    public int charsShown = 0;

    /**
     * Index of the last page rather than a count: update turns pages only while pageIndex <
     * pageCount.
     */
    public int pageCount = 0;
    public int pageIndex = 0;
    /**
     * When true, leaving the text returns to screenState 1 instead of loading the dialogue; both
     * exits reset it to false.
     */
    public boolean skipped = false;

    public TypewriterText(GameView refGameView) {
        game = refGameView;
        // Kept as a direct reference so the drawing code can read the grid size, character metrics
        // and colour without going through game.
        renderer = game.renderer;
    }

    public void render(Graphics g) {
        drawText(g);
        // The waves are painted after the text, so they are drawn on top of it.
        renderer.paintWaves(g);
    }

    public void update() {

        // Key action 110 leaves the text at once and queues a pending action of type 3 on the
        // renderer, carrying its current selection.
        if (game.keyAction == 110) {
            if (game.soundOn) {
                try {
                    Manager.playTone(80, 50, 100);
                } catch (Exception e) {
                }
            }
            skipped = false;
            game.screenState = 1;
            renderer.pendingParam = renderer.selected;
            renderer.pendingType = 3;

        } else if (game.keyAction == 114) {
            // With the hint overlay up, key 114 jumps to the page that triggers the next hint
            // instead of leaving.
            if (game.showOverlay) {
                // jump straight to the next hint page
                charsShown = 0;
                pageIndex = game.gameState.hints.triggerPages[game.gameState.hints.nextIndex];
                game.gameState.hints.revealed[game.gameState.hints.nextIndex] = true;
                game.gameState.hints.nextIndex++;
                game.showOverlay = false;
                game.gameState.hints.advance(game.gameState.hints.nextIndex);
                
            } else {
                if (game.soundOn) {
                    try {
                        Manager.playTone(80, 50, 100);
                    } catch (Exception e) {
                    }
                }
                // Without the overlay, key 114 leaves the text the same way as paging past the
                // last page does.
                if (!skipped) {
                    game.screenState = 3;
                    try {
                        // A failing load is ignored, and canContinue is still set.
                        loadDialogue(game.gameState.dialogueId);
                    } catch (Exception e) {
                    }
                    game.canContinue = true;
                } else {
                    skipped = false;
                    game.screenState = 1;
                }
            }
        }

        // keys that advance the text
        if (game.keyAction == 8 || game.keyAction == 108 || game.keyAction == 6) {

            if (game.soundOn) {
                try {
                    Manager.playTone(100, 50, 100);
                } catch (Exception e) {
                }
            }
            // The first press finishes the page that drawText is still revealing. The next press
            // turns the page, and a press on a complete last page leaves the text.
            if (charsShown < renderer.visibleRows * renderer.visibleCols) {
                charsShown = renderer.visibleRows * renderer.visibleCols;
            } else if (pageIndex < pageCount) {
                charsShown = 0;
                pageIndex++;

                // Reaching the trigger page of the pending hint marks that hint revealed and moves
                // the hint sequence on.
                if (game.showOverlay && pageIndex == game.gameState.hints.triggerPages[game.gameState.hints.nextIndex]) {
                    
                    game.gameState.hints.revealed[game.gameState.hints.nextIndex] = true;
                    game.gameState.hints.nextIndex++;
                    game.showOverlay = false;
                    game.gameState.hints.advance(game.gameState.hints.nextIndex);
                }
            } else {

                if (game.showOverlay) {
                    game.showOverlay = false;

                    // Leaving the last page while the overlay is shown ends the overlay here and
                    // moves the view focus to the selected unit's tile.
                    game.gameState.hints.advance(100);
                    game.setFocus(game.gameState.selectedUnit.tileX, game.gameState.selectedUnit.tileY);
                }
                
                if (!skipped) {
                    game.screenState = 3;
                    try {
                        loadDialogue(game.gameState.dialogueId);
                    } catch (Exception e) {
                    }
                    game.canContinue = true;
                } else {
                    skipped = false;
                    game.screenState = 1;
                }

            }
        }
        // Consumes the key so the same action is not handled again on the next update.
        game.keyAction = -100;
    }

    public void loadDialogue(int id) {
        lines = null;
        lineLengths = null;
        charsShown = 0;
        pageIndex = 0;

        int dialogueID = 0;
        // Ids 3, 4, 6 and 10 pick the four dialogue sets; any other id falls back to set 0.
        switch (id) {
            case 3:
                dialogueID = 0;
                break;
            case 4:
                dialogueID = 1;
                break;
            case 6:
                dialogueID = 2;
                break;
            case 10:
                dialogueID = 3;
                break;
        }

        lineCount = GameText.dialogueTexts[dialogueID].length;
        // The index of the page that holds the last line with text: with visibleRows 6, 12 lines
        // give 2, 15 lines give 2, and a part-filled last page is shown too.
        int last = lineCount - 1;
        while (last > 0 && GameText.dialogueTexts[dialogueID][last].length() == 0) last--;
        // Trailing empty lines are left out so they do not add a blank final page. The loop stops
        // at index 0, so an all-empty text gives pageCount 0.
        pageCount = last / (renderer.visibleRows - 1);

        // Lines are copied character by character so drawText can index them directly.
        lines = new char[lineCount][];
        lineLengths = new int[lineCount];

        for (int i = 0; i < lineCount; i++) {
            lineLengths[i] = GameText.dialogueTexts[dialogueID][i].length();

            if (lineLengths[i] != 0) {
                lines[i] = new char[lineLengths[i]];
            } else {
                continue;
            }

            for (int j = 0; j < lineLengths[i]; j++) {
                lines[i][j] = GameText.dialogueTexts[dialogueID][i].charAt(j);
            }
        }
    }

    public void loadText(int id) {
        // Briefing 30 uses the text of briefing 10.
        if (id == 30) {
            id = 10;
        }


        lines = null;
        lineLengths = null;
        charsShown = 0;
        pageIndex = 0;

        lineCount = GameText.briefingTexts[id].length;
        // The index of the last page: with visibleRows 6, 12 lines give 2, 15 lines give 2, and
        // a part-filled last page is shown too.
        pageCount = (lineCount - 1) / (renderer.visibleRows - 1);
        // With no lines and visibleRows 6, pageCount is already 0, because (0 - 1) / 5 truncates
        // to 0, and lines stays null. drawText then reads no line and marks the page complete.
        if (lineCount == 0) {
            return;
        }

        lines = new char[lineCount][];
        lineLengths = new int[lineCount];

        for (int i = 0; i < lineCount; i++) {
            lineLengths[i] = GameText.briefingTexts[id][i].length();

            if (lineLengths[i] != 0) {
                lines[i] = new char[lineLengths[i]];
            } else {
                continue;
            }

            for (int j = 0; j < lineLengths[i]; j++) {
                lines[i][j] = GameText.briefingTexts[id][i].charAt(j);
            }
        }
    }

    /**
     * Draws the page as a grid of visibleRows - 1 rows by visibleCols - 4 columns. Each row starts
     * two character widths in, and the first row starts one line height down. Each call then
     * advances the reveal by one step.
     */
    public void drawText(Graphics g) {

        if (game.showOverlay) {
            // The text is raised by 5 pixels while the overlay is shown and moved back at the end.
            g.translate(0, -5);
        }

        g.setColor(renderer.cursorColor);
        int charRun = 0;
        for (int i = 0; i < renderer.visibleRows - 1; i++) {
            for (int j = 0; j < renderer.visibleCols - 4; j++) {
                // A cell whose index i * width + j is below charsShown is revealed. Rows past the
                // last line of the text are not drawn.
                if ((i * (renderer.visibleCols - 4)) + j < charsShown
                        && i + (pageIndex * (renderer.visibleRows - 1)) < lineCount) {

                    // Columns beyond the line's length stay blank, which also keeps null empty
                    // lines from being read.
                    if (j >= lineLengths[i + (pageIndex * (renderer.visibleRows - 1))]) {
                        continue;
                    }
                    g.drawChar(lines[i + (pageIndex * (renderer.visibleRows - 1))][j],
                            (j + 2) * renderer.charWidth, (i + 1) * renderer.lineHeight, Graphics.HCENTER | Graphics.TOP);
                }
            }
        }

        // reveal one more character, skipping the rest of a short line
        if (charsShown < (renderer.visibleRows - 1) * (renderer.visibleCols - 4)) {
            // Example with visibleCols 20, which gives 16 cells per row: charsShown 20 gives row
            // 1, column 4 and charDiff 12. If that line has 3 characters, column 4 is past it, so
            // charsShown jumps to 32, the start of row 2.
            int row = charsShown / (renderer.visibleCols - 4);
            int pageRun = row + (pageIndex * (renderer.visibleRows - 1));
            int colRun = charsShown - (row * (renderer.visibleCols - 4));
            int charDiff = (renderer.visibleCols - 4) - colRun;

            if (pageRun < lineCount) {
                if (colRun > lineLengths[pageRun]) {
                    charsShown += charDiff;
                } else {
                    charsShown++;
                }
            } else {
                // Past the last line of the text, the page is marked complete at once.
                charsShown = renderer.visibleRows * renderer.visibleCols;
            }
        } else {
            charsShown = renderer.visibleRows * renderer.visibleCols;
        }

        
        
        if (game.showOverlay) {
            // An overlay page is shown whole, with no typing effect.
            charsShown = renderer.visibleRows * renderer.visibleCols;
            // frames[pageIndex] selects which part of portraitImage is shown. The clip limits the
            // drawing to that one sub-image.
            switch (game.gameState.hints.frames[pageIndex]) {
                case 0:
                    g.setClip(20, 20, 34, 40);
                    g.drawImage(game.portraitImage, 20, 20, Graphics.LEFT | Graphics.TOP);
                    break;
                case 1:
                    g.setClip(20, 20, 34, 40);
                    // The image starts at x -14, so screen columns 20 to 53 show image columns 34
                    // to 67.
                    g.drawImage(game.portraitImage, -14, 20, Graphics.LEFT | Graphics.TOP);
                    break;
                case 2:
                    g.setClip(20, 20, 26, 40);
                    g.drawImage(game.portraitImage, -48, 20, Graphics.LEFT | Graphics.TOP);
                    break;
                case 3:
                    g.setClip(20, 20, 31, 40);
                    g.drawImage(game.portraitImage, -74, 20, Graphics.LEFT | Graphics.TOP);
                    break;
                case 4:
                    g.setClip(20, 20, 34, 40);
                    g.drawImage(game.portraitImage, -139, 20, Graphics.LEFT | Graphics.TOP);
                    break;
                case 5:
                    g.setClip(20, 20, 34, 40);
                    g.drawImage(game.portraitImage, -105, 20, Graphics.LEFT | Graphics.TOP);
                    break;
            }
        }

        if (game.showOverlay) {
            g.translate(0, 5);
        }
    }
}

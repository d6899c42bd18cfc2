/**
 * Per-stage rules for one mission, keyed by stageType; configure() sets the stage's trigger cell,
 * targets, timers and talk cues, and the event hooks below apply that stage's win, alarm and
 * fail rules.
 */
public class Level {
  public GameState game = null;
  public boolean hasStarted = false;
  /**
   * Objective met. While it is true, standing on the trigger cell sets completed. Stage 9 starts
   * with it already set.
   */
  public boolean stageDone = false;
  /**
   * Set by update when graceTime runs out or when stage 2's or stage 8's clock reaches zero.
   */
  public boolean timedOut = false;
  public boolean paused = false;
  /**
   * Set by applyHitResult. From then on, update drains graceTime.
   */
  public boolean hasResult = false;
  /**
   * Makes endStage fire triggerEvent(9, 9) at most once.
   */
  public boolean ended = false;
  /**
   * Stage clock in ms, counted down by update in stages 2, 4, 8 and 9. It stays -1 for stages that
   * configure gives no clock.
   */
  public long timeLeft = -1;
  public int counter = 0;
  /**
   * Stage 1 counts toward 11, and stages 2 and 8 count toward 12. It is clamped at the goal so the
   * HUD count never goes negative.
   */
  public short kills = 0;
  /**
   * Counts hits on kind-2 entities. The fifth one (hits above 4) calls endStage.
   */
  public short hits = 0;
  public short lives = 0;
  public short phase = 0;
  /**
   * Counts kind-4 hits: 22 end stage 5 and 15 end stage 6.
   */
  public short escaped = 0;
  public short lane = 0;
  /**
   * Stage 3 starts it at 3 and takes one off per kind-1 hit. In stage 31, skipTo sets it to the
   * survivor count.
   */
  public short remaining = 0;
  public int index = 0;
  /**
   * A value of -1 means the stage has no target cell; stages 5 and 6 set it so. Stage 10 moves
   * targetX after each arrival.
   */
  public short targetX = -1;
  public short targetY = -1;
  public short gridRows = 22;
  public short gridCols = 7;
  /**
   * Stage 4's onAction uses this cell, (4, 4), as civilian 11's only patrol point. Stage 2 copies
   * its trigger cell here.
   */
  public short spawnCol = 7;
  public short spawnRow = 12;
  /**
   * Text from GameText.menuTexts[4]. Counting stages append the number still needed, for example
   * menuTexts[4][1] + 11 at the start of stage 1.
   */
  public String hudText = "0";
  /**
   * Exit cell, checked first in checkTrigger against the player position.
   */
  public int triggerX;
  public int triggerY;
  public long maxTime = 240000;
  public long warnTime = 120000;
  /**
   * Milliseconds left after a hit result before timedOut is set.
   */
  public long graceTime = 5000;
  /** The stage's talk: the portrait of each page, and the page that ends each segment. */
  public short[] frames;
  /**
   * Holds one entry per flags element in every stage that configure gives both arrays.
   */
  public short[] triggerPages;
  public short spawnDelay = 0;
  public boolean[] flags;
  public boolean alerted = false;
  public boolean reachedGoal = false;
  public boolean completed = false;
  /** The stage points at its target cell, not yet at its exit. */
  public boolean targetMode = false;
  /** The stage's item is carried. */
  public boolean itemTaken = false;
  public int bonus = 0;
  public boolean warned = false;
  public int stageType = 0;
  /**
   * Stage 10's count of arrivals on the target cell. The fourth arrival ends the relocation
   * sequence.
   */
  public int attempts = 0;
  /**
   * Stage 3: each hit on civilian 10 or 11 takes one off. At zero, the alarm sounds and input
   * unlocks.
   */
  public short barrierCount = 2;
  /**
   * Stage 9 releases enemies[nextWave + 1] each time another 30000 ms of the stage clock has run
   * out.
   */
  public int nextWave = 1;
  /**
   * Stage 9's starting clock, used as the base for its 30000 ms wave schedule.
   */
  public long stageStartTime;

  /**
   * game must be assigned before configure, which reads game.hardMode.
   */
  public Level(GameState gs, int type) {
    game = gs;
    stageType = type;
    configure();
  }

  /**
   * Stage types missing from the switch keep the field defaults: trigger cell (0, 0), timeLeft -1,
   * and null frames, triggerPages and flags.
   */
  public void configure() {
    switch (stageType) {
      case 1:
        triggerX = 19;
        triggerY = 4;
        break;
      case 2:
        triggerX = 51;
        triggerY = 21;
        spawnCol = (short) triggerX;
        spawnRow = (short) triggerY;
        // Hard mode shortens the clock in stages 2, 4 and 8.
        if (!game.hardMode) timeLeft = 240000;
        else timeLeft = 180000;
        break;
      case 3:
        targetX = 50;
        targetY = 20;
        triggerX = 4;
        triggerY = 4;
        remaining = 3;
        // flags and triggerPages are sized to match; flags[0] is read by checkTrigger and onAction
        // for stages 3, 4, 6 and 10.
        frames = new short[] { 1, 5, 1, 4, 1, 5, 0 };
        triggerPages = new short[] { 4, 10 };
        flags = new boolean[] { false, false };
        break;
      case 4:
        triggerX = 4;
        spawnCol = 4;
        spawnRow = 4;
        triggerY = 4;
        targetX = 47;
        targetY = 39;
        frames =
            new short[] {
              0, 2, 0, 2, 0, 2, 2, 0, 2, 0, 0, 0, 2, 0, 0, 2, 2, 2, 0, 2, 2, 2, 2, 0, 0, 0, 2, 0, 2,
              0, 0, 2, 2, 0, 2, 1, 1, 1
            };
        triggerPages = new short[] { 140, 50 };
        flags = new boolean[] { false, false };
        if (!game.hardMode) timeLeft = 120000;
        else timeLeft = 90000;
        break;
      case 5:
        triggerX = 81;
        triggerY = 27;
        targetX = -1;
        targetY = -1;
        break;
      case 6:
        triggerX = 49;
        triggerY = 42;
        targetX = -1;
        targetY = -1;
        frames = new short[] { 1, 0, 1, 0, 1, 0, 1, 0, 0 };
        triggerPages = new short[] { 7, 10 };
        flags = new boolean[] { false, false };
        break;
      case 7:
        triggerX = 42;
        triggerY = 15;
        targetX = 32;
        targetY = 76;
        // onAction's last branch sets flags[0]
        flags = new boolean[] { false };
        break;
      case 8:
        triggerX = 50;
        triggerY = 20;
        spawnCol = 42;
        spawnRow = 10;
        if (!game.hardMode) timeLeft = 360000;
        else timeLeft = 240000;
        break;
      case 9:
        triggerX = 50;
        triggerY = 20;
        stageDone = true;
        // Stage 9 runs 180000 ms normally and 360000 ms in hard mode. The length sets how many
        // waves come: 30000 ms steps give five releases before 30000 ms remain in the normal case.
        if (!game.hardMode) timeLeft = 180000;
        else timeLeft = 360000;
        stageStartTime = timeLeft;
        break;
      case 10:
        triggerX = 50;
        triggerY = 20;
        targetX = 7;
        targetY = 4;
        stageDone = false;
        frames =
            new short[] {
              0, 2, 0, 2, 0, 2, 0, 3, 3, 3, 3, 0, 2, 0, 0, 2, 0, 0, 2, 0, 2, 2, 0, 2, 0, 2, 0, 2, 5,
              5
            };
        triggerPages = new short[] { 11, 14, 40, 80 };
        flags = new boolean[] { false, false, false, false };
        break;
      case 31:
        triggerX = 23;
        triggerY = 42;
        targetX = 38;
        targetY = 7;
        break;
    }
  }

  // Deactivates the unit and clears its marker bits from the tile layers.
  public void resetEntity(int slot) {
    game.units[slot].active = false;
    game.units[slot].aiming = false;
    game.terrain[game.units[slot].tileX][game.units[slot].tileY] &= ~384;
    game.objectMap[game.units[slot].tileX][game.units[slot].tileY] &= ~57344;
    game.objectMap[game.units[slot].tileX][game.units[slot].tileY] &= ~63;
  }

  /**
   * Resets the four squad units first, then removes the stage's extra units and enemies and sets
   * the opening HUD text. The first resetEntity index is how many units a stage keeps: 1 in stage
   * 1, 2 in stage 2, and 3 in stages 3 and 31.
   */
  public void startStage() {
    for (int e = 0; e < 4; e++) game.units[e].reset();
    switch (stageType) {
      case 10:
        game.enemies[22].active = false;
        game.enemies[22].clear();
        game.enemies[21].active = false;
        game.enemies[21].clear();
        hudText = GameText.menuTexts[4][10];
        break;
      case 1:
        for (int et = 1; et < game.unitCount; et++) resetEntity(et);
        hudText = GameText.menuTexts[4][1] + 11;
        break;
      case 2:
        for (int e = 0; e < 4; e++) game.units[e].frozen = false;
        for (int et = 2; et < game.unitCount; et++) resetEntity(et);
        // In normal mode, stage 2 starts without enemies 6 and 7, and stage 3 without enemy 11.
        if (!game.hardMode) {
          game.enemies[6].clear();
          game.enemies[6].active = false;
          game.enemies[7].clear();
          game.enemies[7].active = false;
        }
        hudText = GameText.menuTexts[4][2] + 12;
        break;
      case 3:
        hudText = GameText.menuTexts[4][3];
        if (!game.hardMode) {
          game.enemies[11].clear();
          game.enemies[11].active = false;
        }
        for (int et = 3; et < game.unitCount; et++) resetEntity(et);
        game.civilians[10].clear();
        game.civilians[10].active = false;
        game.civilians[11].clear();
        game.civilians[11].active = false;
        for (int e = 0; e < 4; e++) game.units[e].frozen = false;
        break;
      case 4:
        for (int e = 0; e < 4; e++) game.units[e].frozen = false;
        game.robots[0].clear();
        game.robots[0].active = false;
        // Enemies 0 to 13 start out of play here; stage 4's timeout in update brings them back.
        for (int t = 0; t < 14; t++) {
          game.enemies[t].clear();
          game.enemies[t].active = false;
        }
        hudText = GameText.menuTexts[4][4];
        break;
      case 5:
        hudText = GameText.menuTexts[4][5];
        break;
      case 6:
        hudText = GameText.menuTexts[4][6];
        break;
      case 7:
        for (int e = 0; e < 4; e++) game.units[e].frozen = false;
        hudText = GameText.menuTexts[4][7];
        break;
      case 8:
        hudText = GameText.menuTexts[4][8];
        break;
      case 9:
        // Starts at 1, leaving enemies[0] in place, and clears the same tile bits as resetEntity.
        for (int i = 1; i < game.enemyCount; i++) {
          game.enemies[i].active = false;
          game.terrain[game.enemies[i].tileX][game.enemies[i].tileY] &= ~384;
          game.objectMap[game.enemies[i].tileX][game.enemies[i].tileY] &= ~57344;
          game.objectMap[game.enemies[i].tileX][game.enemies[i].tileY] &= ~63;
        }
        hudText = GameText.menuTexts[4][9];
        break;
      case 31:
        for (int e = 3; e < game.unitCount; e++) resetEntity(e);
        for (int e = 0; e < 4; e++) game.units[e].frozen = false;
        hudText = GameText.menuTexts[4][11];
        break;
      default:
        break;
    }
  }

  /**
   * Takes the player's tile. The exit check runs before the stage cases, so both can set completed
   * in one call.
   */
  public void checkTrigger(short px, short py) {
    if (px == triggerX && py == triggerY && stageDone) completed = true;
    switch (stageType) {
      case 3:
        // Writes the low 7 bits of terrain[37][49] every call: value 36 while a shielded player is
        // in columns 36-39 of rows 49-50, else 34.
        if (px >= 36 && px <= 39 && (py == 49 || py == 50) && game.selectedUnit.shielded) {
          game.terrain[37][49] &= ~127;
          game.terrain[37][49] |= 36;
        } else {
          game.terrain[37][49] &= ~127;
          game.terrain[37][49] |= 34;
        }
        // Alarm zones in stages 3, 4, 6 and 10 only fire until onAction sets flags[0].
        if (px > 30 && py < 25 && !flags[0]) {
          game.camera.alarm = true;
          alerted = true;
        }
        // Stage 3's target cell completes the stage without needing stageDone.
        if (px == targetX && py == targetY) completed = true;
        break;
      case 4:
        if (px > 43 && px < 49 && py > 36 && !flags[0]) {
          game.camera.alarm = true;
          alerted = true;
        }
        break;
      case 6:
        if (px > 38 && px < 53 && py < 19 && !flags[0]) {
          game.camera.alarm = true;
          alerted = true;
        }
        break;
      case 7:
        if (px == targetX && py == targetY) {
          hudText = GameText.menuTexts[4][12];
          stageDone = true;
        }
        break;
      case 10:
        // Each arrival moves the target and the squad east. Attempts 1, 2 and 3 give targetX 28,
        // 49 and 70, with unit e placed at targetX - 3 + e on row 12, so columns 25 to 28 after
        // the first arrival. The fourth arrival sends the squad to columns 4 to 7 on row 25.
        if (px == targetX && py == targetY) {
          attempts++;
          if (attempts < 4) {
            targetX = (short) ((1 + (attempts * 3)) * 7);
            for (int e = 0; e < 4; e++)
              if (game.units[e].active) {
                game.units[e].clear();
                game.units[e].tileY = 12;
                game.units[e].tileX = (short) ((targetX - 3) + e);
                game.units[e].setState((byte) 1);
              }
            game.camera.setFocus(game.selectedUnit.tileX, game.selectedUnit.tileY);
          } else {
            hudText = GameText.menuTexts[4][13];
            for (int e = 0; e < 4; e++)
              if (game.units[e].active) {
                game.units[e].clear();
                game.units[e].tileY = 25;
                game.units[e].tileX = (short) (4 + e);
                game.units[e].setState((byte) 1);
              }
            game.camera.setFocus(game.selectedUnit.tileX, game.selectedUnit.tileY);
          }
        }
        if (px > 25 && px < 35 && py < 39 && py > 30 && !flags[0]) {
          game.camera.alarm = true;
          alerted = true;
        }
        break;
      default:
        break;
    }
  }

  /**
   * Starts the graceTime countdown and points the camera, both offset and tile focus, at the
   * entity.
   */
  public void applyHitResult(Entity e) {
    hasResult = true;
    game.camera.panX = e.offsetX;
    game.camera.panY = e.offsetY;
    game.camera.focusX = e.tileX;
    game.camera.focusY = e.tileY;
  }

  /**
   * A hit on units[0] always records a result, whatever the stage. The stage rules run next, and
   * the shared kind-2 hit count runs last.
   */
  public void onEntityHit(Entity e) {
    if (e == game.units[0]) {
      applyHitResult(e);
      hudText = GameText.menuTexts[4][14];
    }
    switch (stageType) {
      case 1:
        // Stage 1 counts kind-4 entities in slots 0 to 10. The HUD shows 11 minus kills until the
        // eleventh kill switches it to menuTexts[4][12].
        if (e.kind == 4 && e.slot < 11) {
          kills++;
          hudText = GameText.menuTexts[4][1] + (11 - kills);
        }
        if (kills >= 11) {
          hudText = GameText.menuTexts[4][12];
          kills = 11;
          stageDone = true;
        }
        break;
      case 2:
        if (e.kind == 2 && e.slot < 12) {
          applyHitResult(e);
          hudText = GameText.menuTexts[4][15];
        }
        break;
      case 3:
        if (e.kind == 1) remaining--;
        if (e.kind == 2 && (e == game.civilians[11] || e == game.civilians[10])) {
          // Offsets the shared hits++ below, so hits on these two civilians never count toward the
          // five-hit limit.
          hits--;
          barrierCount--;
          if (barrierCount == 0) {
            game.camera.alarm = true;
            game.inputLocked = false;
          }
        }
        break;
      case 4:
        if (e.kind == 2 && e.slot == 11) {
          applyHitResult(e);
          hudText = GameText.menuTexts[4][16];
        }
        break;
      case 5:
        if (e.kind == 4) {
          escaped++;
          if (escaped >= 22) {
            stageDone = true;
            hudText = GameText.menuTexts[4][12];
          }
        }
        break;
      case 6:
        if (e == game.enemies[0]) game.camera.alarm = true;
        if (e.kind == 4) {
          escaped++;
          if (escaped >= 15) {
            hudText = GameText.menuTexts[4][12];
            stageDone = true;
          }
        }
        break;
      case 8:
        if (e.kind == 2) {
          applyHitResult(e);
          hudText = GameText.menuTexts[4][15];
        }
        break;
      case 10:
        if (e.kind == 2) {
          applyHitResult(e);
          hudText = GameText.menuTexts[4][16];
        }
        if (e.kind == 4) {
          if (game.enemies[21] == e) {
            game.camera.alarm = true;
            alerted = true;
          } else if (e == game.enemies[22]) {
            game.camera.alarm = true;
            alerted = true;
          }
        }
        break;
      default:
        break;
    }
    if (e.kind == 2) {
      hits++;
      if (hits > 4) endStage();
    }
  }

  /**
   * Counts removals toward the same targets whose remaining counts startStage placed in the HUD.
   * For example, after 5 kills in stage 2, the HUD reads menuTexts[4][2] + 7.
   */
  public void countEntity(Entity e) {
    switch (stageType) {
      case 2:
        if (e.kind == 2 && e.slot < 12) {
          kills++;
          hudText = GameText.menuTexts[4][2] + (12 - kills);
        }
        if (kills >= 12) {
          hudText = GameText.menuTexts[4][12];
          kills = 12;
          stageDone = true;
          // If reachedGoal was set earlier, stage 2 completes at once without a return to the
          // trigger cell.
          if (reachedGoal) completed = true;
        }
        break;
      case 4:
        if (e.kind == 2 && e.slot == 11) {
          hudText = GameText.menuTexts[4][12];
          stageDone = true;
        }
        break;
      case 8:
        if (e.kind == 2) {
          kills++;
          hudText = GameText.menuTexts[4][2] + (12 - kills);
        }
        if (kills >= 12) {
          hudText = GameText.menuTexts[4][12];
          kills = 12;
          stageDone = true;
        }
        break;
      default:
        break;
    }
  }

  /**
   * dt is in milliseconds. graceTime drains only after hasResult, and timedOut follows once it
   * reaches zero or below.
   */
  public void update(long dt) {
    if (hasResult) graceTime -= dt;
    if (graceTime <= 0) timedOut = true;
    switch (stageType) {
      case 2:
        timeLeft -= dt;
        if (game.hardMode) {
          if (timeLeft <= 0) timedOut = true;
        } else if (timeLeft <= 0) timedOut = true;
        break;
      case 4:
        timeLeft -= dt;
        if (game.hardMode) {
          // On timeout in stage 4, enemies 0-8 (hard) or 0-13 (normal) are sent after squad member
          // s % 4, or unit 0 when that member is inactive.
          if (timeLeft <= 0)
            for (int s = 0; s < 9; s++) {
              game.enemies[s].setState((byte) 4);
              game.enemies[s].active = true;
              if (game.units[s % 4].active) game.enemies[s].target = game.units[s % 4];
              else game.enemies[s].target = game.units[0];
            }
        } else if (timeLeft <= 0)
          for (int s = 0; s < 14; s++) {
            game.enemies[s].setState((byte) 4);
            game.enemies[s].active = true;
            if (game.units[s % 4].active) game.enemies[s].target = game.units[s % 4];
            else game.enemies[s].target = game.units[0];
          }
        break;
      case 8:
        timeLeft -= dt;
        if (game.hardMode) {
          if (timeLeft <= 0) timedOut = true;
        } else if (timeLeft <= 0) timedOut = true;
        break;
      case 9:
        timeLeft -= dt;
        // With a 180000 ms start, enemies[2] is released once fewer than 150000 ms remain, then
        // enemies[3] under 120000 ms, and so on. A single call releases at most one wave, however
        // large dt is.
        if (timeLeft < (stageStartTime - (nextWave * 30000))) {
          nextWave++;
          game.enemies[nextWave].active = true;
          // Targets the highest-numbered active squad unit. If none is active, the enemy's target
          // is left unchanged.
          for (int r = 3; r >= 0; r--)
            if (game.units[r].active) {
              game.enemies[nextWave].target = game.units[r];
              break;
            }
        }
        if (timeLeft <= 0) completed = true;
        break;
      default:
        break;
    }
  }

  public void endStage() {
    if (!ended) game.triggerEvent(9, 9);
    ended = true;
  }

  /**
   * Read-and-clear, so each completion is reported once to the caller.
   */
  public boolean takeCompleted() {
    if (completed) {
      completed = false;
      return true;
    }
    return false;
  }

  /**
   * Acts only in stage 31. For example, with survivors 2, units 0 and 1 stay and the rest are
   * removed.
   */
  public void skipTo(short survivors) {
    switch (stageType) {
      case 31:
        for (int e = 0; e < 4; e++) game.units[e].reset();
        remaining = survivors;
        // Squad slots below the survivor count keep their state; every later unit is deactivated.
        for (int ra = remaining; ra < game.unitCount; ra++) resetEntity(ra);
        break;
    }
  }

  /**
   * Handles the stage's scripted actions. In stages 3, 4, 6 and 10, setting flags[0] silences the
   * alarm zone in checkTrigger.
   */
  public void onAction(short flag) {
    switch (stageType) {
      case 3:
        // Flag 1 brings civilians 10 and 11 into play, guarded by enemies 2 and 3. It locks input
        // until stage 3's barrierCount reaches zero in onEntityHit.
        if (flag == 1) {
          game.camera.setFocus((short) 40, (short) 10);
          game.civilians[10].setState((byte) 2);
          game.civilians[10].active = true;
          game.civilians[11].setState((byte) 2);
          game.civilians[11].active = true;
          game.enemies[2].guard = game.civilians[10];
          game.enemies[3].guard = game.civilians[11];
          game.inputLocked = true;
        } else {
          alerted = false;
          flags[0] = true;
        }
        break;
      case 4:
        if (flag == 100) {
          game.civilians[11].armed = true;
          // A one-point patrol sends civilian 11 to (spawnCol, spawnRow) and holds it there.
          game.civilians[11].patrolX = new short[] { spawnCol };
          game.civilians[11].patrolY = new short[] { spawnRow };
          game.civilians[11].patrolIndex = 0;
          hudText = "Evacuate";
          alerted = false;
          flags[0] = true;
          stageDone = true;
        } else {
          game.civilians[11].armed = true;
          game.civilians[11].patrolX = new short[] { spawnCol };
          game.civilians[11].patrolY = new short[] { spawnRow };
          game.civilians[11].patrolIndex = 0;
          hudText = "Evacuate";
          alerted = false;
          flags[0] = true;
          stageDone = true;
        }
        break;
      case 6:
        if (flag == 1) {
          game.enemies[0].guard = game.units[0];
          alerted = false;
          flags[0] = true;
        } else {
          alerted = false;
          flags[0] = true;
        }
        break;
      case 7:
        // Flags 1 and 2 release enemies 21 and 22 in state 4. Any other flag completes the stage.
        if (flag == 1) {
          game.enemies[21].active = true;
          game.enemies[21].setState((byte) 4);
          hudText = GameText.menuTexts[4][17];
          alerted = false;
        } else if (flag == 2) {
          game.enemies[22].active = true;
          game.enemies[22].setState((byte) 4);
          hudText = GameText.menuTexts[4][18];
          alerted = false;
        } else {
          completed = true;
          alerted = false;
          flags[0] = true;
        }
        break;
      case 10:
        if (flag == 1) {
          game.enemies[21].active = true;
          game.enemies[21].setState((byte) 4);
          hudText = GameText.menuTexts[4][17];
          alerted = false;
          // the Doctor's room has had its talk: only the deaths below open the next ones
          flags[0] = true;
        } else if (flag == 2) {
          game.enemies[22].active = true;
          game.enemies[22].setState((byte) 4);
          hudText = GameText.menuTexts[4][18];
          alerted = false;
        } else {
          completed = true;
          alerted = false;
          flags[0] = true;
        }
        break;
      default:
        break;
    }
  }
}

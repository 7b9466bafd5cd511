/*
 * Runs the character screen, where a tab selector (mainMenu) picks one of nine ListBox panels and
 * an info panel shows two lines about the current selection. syncFromGame must run before use. It
 * records the current stats and skill levels as floors and the free point pools as ceilings, sizes
 * every list from GameState, and gives focus to the selector. Input then arrives through the
 * callbacks, which edit GameState directly, call recalcStats and mark the affected panels for
 * redraw. drawListRow and drawInfo render straight from GameState. Selector tab 4 is shown with
 * list 8, lists 4 to 7 are reached only from the slot rows of list 1, and the screen closes by
 * clearing active.
 */
import javax.microedition.lcdui.Image;

final class CharacterMenu extends EventAdapter {
    /**
     * Set by syncFromGame and cleared by onTabBarBack, onTabBarExit and onListExit.
     */
    public boolean active;
	SelectorPanel mainMenu;
	PanelBorder infoPanel;
	/**
	 * Index 0 holds stats, 1 the equipment slots, 2 skills and 3 the bag. Indexes 4 to 7 hold one
	 * list per equipment slot type (listId - 4), and 8 holds the fixed labels list.
	 */
	ListBox[] lists;
	int listY;
	int rowHeight;
	/**
	 * Pools captured at open. Besides capping onRowStep, a zero pool disables stepping and the
	 * highlighted drawing of the stat and skill rows.
	 */
	int freeStatPoints;
	int freeUpgradePoints;
    /**
     * Floors captured in syncFromGame, so onRowStep can remove only points added since the screen
     * opened.
     */
    private int minStr;
    private int minDex;
    private int minInt;
    private int minHp;
    private int minMp;
	/**
	 * Per-skill floors for onRowStep, filled from GameState.skillLevels by syncFromGame.
	 */
	int[] savedSkillLevels;
	/**
	 * Strip of 20x21 cells drawn by drawTabIcon.
	 */
	Image tabIcons;
	Image statBarIcons;
	/**
	 * Strip of 5x7 hotkey marks: offsets 0 and 5 for bag keys 1 and 3, offsets 10 and 15 for skill
	 * keys 7 and 9.
	 */
	Image markIcons;
    private String[] labels;
    private int[] flagIndexes;

	/**
	 * Builds the selector, the info panel and nine empty lists. The images and savedSkillLevels
	 * are not set here.
	 */
	public CharacterMenu() {
        this.labels = new String[] {
            "兔子1",  "兔子2",  "兔子3",  "兔子4",  "兔子5",  "兔子6",  "兔子7",  "兔子8",  "兔子9",  "兔子10", "兔子11", "兔子12", "兔子13",  "兔子14",  "兔子15"
        };
        // Parallel to labels: row r of list 8 is drawn as owned when
        // GameCanvas2.saveData[flagIndexes[r]] > 0. Both arrays must keep the same length, since list 8
        // gets labels.length rows.
        this.flagIndexes = new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 51, 52, 53, 54, 55, 56 };

		mainMenu = new SelectorPanel();
		infoPanel = new PanelBorder();
		lists = new ListBox[9];

		for(int idx = 0; idx < 9; idx++) {
			this.lists[idx] = new ListBox();
		}
	}

	/**
	 * Captures the current base values as lower bounds and the unspent pools as upper bounds.
	 * Scrolling can then only take back points spent since this call. savedSkillLevels must already hold
	 * at least 8 entries.
	 */
	public final void syncFromGame() {
		minStr = GameState.strength;
		minDex = GameState.dexterity;
		minInt = GameState.intelligence;
		minHp = GameState.hpPoints;
		minMp = GameState.mpPoints;

		for(int idx = 0; idx < 8; idx++) {
			this.savedSkillLevels[idx] = GameState.skillLevels[idx];
		}

		this.freeStatPoints = GameState.statPoints;
		this.freeUpgradePoints = GameState.skillPoints;

		// List 1 gets 4 rows because onRowChosen maps row r to slot list r + 4, so it must not
		// exceed the four slot lists.
		this.lists[0].setItemCount(5);
		this.lists[1].setItemCount(4);
		this.lists[2].setItemCount(GameState.skillCount);
		this.lists[3].setItemCount(GameState.bagCount);

        for(int idx = 4; idx < 8; idx++) {
            this.lists[idx].setItemCount(GameState.equipCounts[idx - 4]);
        }

		this.lists[8].setItemCount(this.labels.length);

		// Hides and unfocuses everything, then shows only list 0, which matches the selector's
		// first tab after reset.
		for(int idx = 0; idx < 9; idx++) {
			this.lists[idx].setVisible(false);
			this.lists[idx].setActive(false);
		}

		this.mainMenu.reset();
		this.lists[0].setVisible(true);

        this.mainMenu.needsRepaint = true;
		infoPanel.invalidate(true);
		// Focus starts on the selector, so drawInfo first shows the tab summaries.
		this.activeControl = mainMenu;
        this.active = true;
	}

	public final void update() {
		// While a dialog is open, only the dialog is polled and the focused control gets no
		// update.
		if(DialogBox.visible) {
			DialogBox.pollChoice();

            if(DialogBox.visible) {
                return;
            }

            // Once the dialog has closed, everything it covered is redrawn. Tab 4 maps to list 8,
            // as elsewhere.
            this.mainMenu.needsRepaint = true;
            this.infoPanel.invalidate(true);
            this.lists[this.mainMenu.selected == 4 ? 8 : this.mainMenu.selected].requestRedraw(true);
		}

		// Forwards input to whichever control has focus: the selector or one list.
		this.activeControl.update();
	}

	public final void redrawAll(boolean force) {

        // Marks the selector, the info panel and all nine lists for a full redraw.
        this.mainMenu.needsRepaint = true;
		infoPanel.invalidate(true);

		for(int idx = 0; idx < 9; idx++) {
			lists[idx].requestRedraw(true);
		}

	}

	/**
	 * Called as the selector moves between tabs. The new list is shown but left unfocused until
	 * onTabOpened. Tab 4 maps to list 8 because indexes 4 to 7 are the slot lists. For example,
	 * moving from tab 3 to tab 4 hides list 3 and shows list 8.
	 */
	public final void onTabChanged(int from, int to) {
		if(from == 4) {
			from = 8;
		}

		if(to == 4) {
			to = 8;
		}

		infoPanel.invalidate(false);
		lists[from].setVisible(false);
		lists[to].setVisible(true);
		lists[to].setActive(false);
	}

	/**
	 * Moves focus from the selector into the list of the opened tab, using the same tab 4 to list
	 * 8 mapping.
	 */
	public final void onTabOpened(int index) {
		if(index == 4) {
			index = 8;
		}

		activeControl = lists[index];
		lists[index].setActive(true);
	}

	public final void onTabBarBack() {
		this.active = false;
	}

	public final void onTabBarExit() {
		this.active = false;
	}

	/**
	 * 繪製徽章
	 */
	public final void drawTabIcon(int x, int y, int idx) {
		// Cell idx starts idx * 20 pixels into the strip. For example, idx 3 reads x 60 to 79.
		GameCanvas2.clipCanvas.drawRegion(x, y, tabIcons, idx * 20, 0, 20, 21);
	}

	/**
	 * 繪製當前選單的說明文字（兩行）
	 */
	public final void drawInfo(int x, int y, int width) {
		// Up to two lines are built. A null line is simply not drawn, so some cases fill only the
		// first.
		String tooltipLeft = null;
		String tooltipRight = null;
		ListBox lb;
		int selected;

		// With the selector focused, each tab gets a summary. Otherwise the focused list's
		// selected row is described.
		if(activeControl == mainMenu) {
			if((selected = mainMenu.selected) == 0) {
				tooltipLeft = new StringBuffer().append("LV ").append(GameState.level).append(" ").append(GameData.jobNames[GameState.job]).toString();
				// Shows progress inside the current level. For example, with expTable[3]=100,
				// expTable[4]=250 and exp 130 at level 3, it shows "EXP 30/150". level +
				// 1 must be a valid index.
				tooltipRight = new StringBuffer().append("EXP ").append(GameState.exp - GameData.expTable[GameState.level]).append("/").append(GameData.expTable[GameState.level + 1] - GameData.expTable[GameState.level]).toString();
			} else if(selected == 1 || selected == 2) {
				tooltipLeft = new StringBuffer().append("HP ").append(GameState.hp).append("/").append(GameState.maxHp).toString();
				tooltipRight = new StringBuffer().append("MP ").append(GameState.mp).append("/").append(GameState.maxMp).toString();
			} else if(selected == 3) {
				tooltipLeft = new StringBuffer().append(GameState.gold).append(" 楓幣").toString();
			} else if(selected == 4) {
				tooltipLeft = new StringBuffer().append(GameCanvas2.saveData[57]).append(" 隻").toString();
				tooltipRight = "看見了!";
			}
		} else {
			// A list's id equals its index in lists, so it picks both the panel and the branch
			// below.
			int idx = ((ListBox)activeControl).getId();
			lb = lists[idx];

			int optionIndex;

			// A negative selectedIndex means no row is selected, and both lines stay empty.
			if((optionIndex = lb.selectedIndex) >= 0) {
				if(idx == 0) {
					if(optionIndex == 0) {
						tooltipLeft = new StringBuffer().append("攻擊 ").append(GameState.attack).append(" 防禦 ").append(GameState.defense).toString();
					} else if(optionIndex == 1) {
						tooltipLeft = new StringBuffer().append("命中 ").append(GameState.accuracy).append(" 迴避 ").append(GameState.evasion).toString();
					} else if(optionIndex == 2) {
						// Shows intelligence doubled. For example, 15 prints as 魔力30.
						tooltipLeft = new StringBuffer().append("魔力").append(GameState.intelligence << 1).toString();
					} else if(optionIndex == 3) {
						tooltipLeft = new StringBuffer().append("HP ").append(GameState.hp).append("/").append(GameState.maxHp).toString();
					} else if(optionIndex == 4) {
						tooltipLeft = new StringBuffer().append("MP ").append(GameState.mp).append("/").append(GameState.maxMp).toString();
					}
				} else if(idx == 1) {
					tooltipLeft = "替換武器";
					// A negative equipped value marks an empty slot, which leaves only the first
					// line.
					if(GameState.equipped[optionIndex] >= 0) {
						tooltipRight = GameData.equipment[optionIndex][GameState.equipped[optionIndex]].description;
					}
				} else if(idx == 2) {
					tooltipLeft = GameData.skillTexts[optionIndex];
					if(optionIndex == 0) {
						tooltipRight = new StringBuffer().append("MP").append(GameState.getSkillMpCost(0)).toString();
					} else if(optionIndex == 1) {
						// getAttackEnd(1) must not be zero. The haste duration is divided by 20
						// before it is shown as seconds.
						tooltipRight = new StringBuffer().append(100 * GameState.getAttackEnd(0) / GameState.getAttackEnd(1)).append("%").append(GameState.getHasteDuration() / 20).append("秒").append("(MP").append(GameState.getSkillMpCost(1)).append(")").toString();
					} else if(optionIndex == 2) {
						tooltipRight = new StringBuffer().append("射擊距離").append(GameState.getShotRange()).toString();
					} else if(optionIndex == 3) {
						tooltipRight = new StringBuffer().append(GameState.getCritRate()).append("%機率").append(GameState.getCritDamage(100)).append("%ATK").toString();
					} else if(optionIndex == 4) {
						tooltipRight = new StringBuffer().append(GameState.getStunShotPower(100)).append("%ATK").append(GameState.getStunDuration() / 20).append("秒昏迷狀態").toString();
					} else if(optionIndex == 5) {
						tooltipRight = new StringBuffer().append(GameState.getMeleeHitChance()).append("%機率").append(GameState.getMeleeDamage(100)).append("%ATK").toString();
					} else if(optionIndex == 6) {
						tooltipRight = new StringBuffer().append(GameState.getPiercingShotPower(100)).append("%ATK").toString();
					} else if(optionIndex == 7) {
						tooltipRight = new StringBuffer().append(GameState.getShotDamage(100)).append("%ATK").toString();
					}
				} else if(idx == 3) {
					tooltipLeft = new StringBuffer().append("屬性 ").append(GameData.bagItems[GameState.bagIds[optionIndex]].attribute).toString();
					tooltipRight = new StringBuffer().append("效果 ").append(GameData.bagItems[GameState.bagIds[optionIndex]].effect).toString();
				} else if(idx < 8) {
					// Slot lists 4 to 7 map to equipment types 0 to 3, the same offset used in
					// onRowChosen and drawListRow.
					int slotType = idx - 4;
					tooltipLeft = new StringBuffer().append("條件 ").append(GameData.equipment[slotType][GameState.equipIds[slotType][optionIndex]].condition).toString();
					tooltipRight = new StringBuffer().append("屬性 ").append(GameData.equipment[slotType][GameState.equipIds[slotType][optionIndex]].description).toString();
				} else if(idx == 8) {
					tooltipLeft = new StringBuffer().append(GameCanvas2.saveData[57]).append(" 隻").toString();
					tooltipRight = "看見了!";
				}
			}
		}

		// Anchor 20 is Graphics.TOP | Graphics.LEFT, and the second line sits one font height
		// lower.
		GameCanvas2.graphics.setColor(0);

		if(tooltipLeft != null) {
			GameCanvas2.graphics.drawString(tooltipLeft, x, y, 20);
		}

		if(tooltipRight != null) {
			GameCanvas2.graphics.drawString(tooltipRight, x, y + GameCanvas2.fontHeight, 20);
		}
	}

	public final void onListExit() {
        this.active = false;
	}

	public final void onSelectionMoved() {
		infoPanel.invalidate(false);
	}

	/**
	 * List 1 rows open the matching slot list in place of list 1, list 3 rows use a bag item, and
	 * slot list rows equip the chosen item.
	 */
	public final void onRowChosen(int listId, int row) {
		if(listId == 1) {
			lists[listId].setVisible(false);
			lists[listId].setActive(false);
			lists[row + 4].setVisible(true);
			lists[row + 4].setActive(true);
			activeControl = lists[row + 4];
		} else if(listId == 3) {
			// Items with flag bit 8 set do nothing when chosen. onRowHotkey refuses to bind them
			// for the same bit.
			if((GameData.bagItems[GameState.bagIds[row]].flags & 8) == 0) {
				GameState.applyItemEffect(GameState.bagIds[row]);

				// Items with flag bit 32 set are applied but never removed from the bag.
				if((GameData.bagItems[GameState.bagIds[row]].flags & 32) == 0) {
					int newCount;
					// removeBagItem returns the new row count. The list is resized only when it
					// changed, for example when the last of a stack is used up.
					if(lists[listId].itemCount != (newCount = GameState.removeBagItem(GameState.bagIds[row]))) {
						lists[listId].setItemCount(newCount);
					}

					lists[listId].requestRedraw(false);
					return;
				}
			}
		} else {
			if(listId > 3 && listId < 8) {
				int idx = listId - 4;
				ItemData itemData = GameData.equipment[idx][GameState.equipIds[idx][row]];

				// These are the same requirements drawListRow uses to draw an item in red. Change
				// both together.
				if(listId == 4 && (GameData.jobWeaponMasks[GameState.job] & itemData.flags) == 0 || GameState.level < itemData.reqLevel || GameState.strength < itemData.reqStrength || GameState.dexterity < itemData.reqDexterity || GameState.intelligence < itemData.reqIntelligence) {
					return;
				}

				// Swaps equipment. The previously worn item goes back into the slot list through
				// addItemEntry, then the new one is taken out through removeItemEntry. Each call
				// returns the row count the list is resized to.
				int oldEquip = GameState.equipped[idx];
				GameState.equipped[idx] = GameState.equipIds[idx][row];

				if(oldEquip >= 0) {
					lists[listId].setItemCount(GameState.addItemEntry(idx, oldEquip));
				}

				lists[listId].setItemCount(GameState.removeItemEntry(idx, GameState.equipped[idx]));

				// A job reload runs only when a worn item was replaced, the job is above 0, and
				// the old and new items differ in flag bits 0 to 2 or in bits 8 to 11. Jobs 1 and
				// 2 are passed to doJob swapped, and any other job is passed unchanged.
				if(oldEquip >= 0) {
					if(GameState.job > 0) {
						int oldFlags = GameData.equipment[idx][oldEquip].flags;
						int newFlags = GameData.equipment[idx][GameState.equipped[idx]].flags;
						if((oldFlags & 7) != (newFlags & 7) || (oldFlags & 3840) != (newFlags & 3840)) {
							DialogBox.showMessage("武器交替中…", 0);
							if(GameState.job == 1) {
								GameCanvas2.canvasInstance.doJob(2);
							} else if(GameState.job == 2) {
								GameCanvas2.canvasInstance.doJob(1);
							} else {
								GameCanvas2.canvasInstance.doJob(GameState.job);
							}

                            this.mainMenu.needsRepaint = true;
							infoPanel.invalidate(true);

							for(int jdx = 0; jdx < 8; jdx++) {
								lists[jdx].requestRedraw(true);
							}
						}
					}
				}

				// Derived stats are recomputed before control returns to list 1, so its rows and
				// the info panel show the new totals.
				GameState.recalcStats();
				lists[listId].setVisible(false);
				lists[listId].setActive(false);
				lists[1].setVisible(true);
				lists[1].setActive(true);
				activeControl = lists[1];
			}
		}
	}

	/**
	 * A slot list backs out to list 1. Any other list keeps showing but gives focus back to the
	 * selector.
	 */
	public final void onListBack(int listId) {
		if(listId >= 4 && listId < 8) {
			infoPanel.invalidate(false);
			lists[listId].setVisible(false);
			lists[listId].setActive(false);
			lists[1].setVisible(true);
			lists[1].setActive(true);
			activeControl = lists[1];
		} else {
			infoPanel.invalidate(false);
			lists[listId].setActive(false);
			activeControl = mainMenu;
		}
	}

	public final void onRowStep(int listId, int row, int delta) {
		if(listId == 0) {
			// Points come from GameState.statPoints, which must stay between 0 and the pool captured on
			// open. For example, with a pool of 5 and exp 5, delta +1 leaves 4, while delta -1
			// would make 6 and is refused.
			if(freeStatPoints <= 0 || GameState.statPoints - delta < 0 || GameState.statPoints - delta > freeStatPoints) {
				return;
			}

			if(row == 0) {
				// The check reads the derived value, but the change goes to the base value, and
				// recalcStats below refreshes the derived one. For example, with minStr 10 and
				// strength 10, delta -1 gives 9 and is refused.
				if(GameState.strength + delta < minStr) {
					return;
				}

				GameState.baseStrength += delta;

			} else if(row == 1) {
				if(GameState.dexterity + delta < minDex) {
					return;
				}

				GameState.baseDexterity += delta;
			} else if(row == 2) {
				if(GameState.intelligence + delta < minInt) {
					return;
				}

				GameState.baseIntelligence += delta;
			} else if(row == 3) {
				if(GameState.hpPoints + delta < minHp) {
					return;
				}

				GameState.hpPoints += delta;
			} else if(row == 4) {
				if(GameState.mpPoints + delta < minMp) {
					return;
				}

				GameState.mpPoints += delta;
			}

			// The pool moves opposite to delta, so each point added to a stat spends one point.
			GameState.statPoints -= delta;
			GameState.recalcStats();

		} else {
			// Only list 2 draws on the upgrade pool, GameState.skillPoints, with the same bounds as above.
			// The upper limit per row comes from GameData.skillMaxLevels.
			if(listId != 2 || freeUpgradePoints <= 0 || GameState.skillPoints - delta < 0 || GameState.skillPoints - delta > freeUpgradePoints) {
				return;
			}

			// A skill may not drop below its level at open nor rise above GameData.skillMaxLevels.
			// For example, with a saved level of 2 and a maximum of 5, a step from 5 to 6 is
			// refused.
			if(GameState.skillLevels[row] + delta >= savedSkillLevels[lists[2].selectedIndex] && GameState.skillLevels[lists[2].selectedIndex] + delta <= GameData.skillMaxLevels[lists[2].selectedIndex]) {
				GameState.skillLevels[row] += delta;
				GameState.skillPoints -= delta;
				GameState.recalcStats();
			}
		}

		// Reached after any stat change and after every skill check, whether or not it passed. It
		// refreshes the totals shown.
		infoPanel.invalidate(false);
		lists[listId].requestRedraw(false);
	}

	public final void onRowHotkey(int listId, int row, int key) {
		// Skills take keys 7 and 9, and bag items take keys 1 and 3. Each key is held by at most
		// one row.
		if(listId == 2 && (key == 7 || key == 9)) {

			// Rows whose skillHotkeyable entry is 0 cannot take a hotkey.
			if(GameData.skillHotkeyable[row] == 0) {
				return;
			}

			// The first row already holding this key is cleared before assignment. For example,
			// moving key 7 from skill 2 to skill 5 sets skill 2 back to 0.
			for(int idx = 0; idx < GameState.skillCount; ++idx) {
				if(GameState.skillHotkeys[idx] == key) {
					GameState.skillHotkeys[idx] = 0;
					break;
				}
			}

			GameState.skillHotkeys[row] = key;
			// Rebuilds GameState's lookup of which skills the hotkeys now point to.
			GameState.findHotkeySkills();
			lists[listId].requestRedraw(false);
		} else if(listId == 3 && (key == 1 || key == 3)) {

			if((GameData.bagItems[GameState.bagIds[row]].flags & 8) != 0) {
				GameCanvas2.showMessage("無法分配快速鍵的道具。", 0);
				return;
			}

			for(int idx = 0; idx < GameState.bagCount; ++idx) {
				if(GameState.bagHotkeys[idx] == key) {
					GameState.bagHotkeys[idx] = 0;
					break;
				}
			}

			GameState.bagHotkeys[row] = key;
			lists[listId].requestRedraw(false);
		}
	}

	public final void drawListRow(int listId, int x, int y, int width, int height, int row, boolean listActive, boolean rowSelected) {
		int rightX = x + width;
        // Centres text and icons vertically. For example, a row 20 high with a font 12 high puts
        // textY at y + 4.
        int textY = y + (height - GameCanvas2.fontHeight >> 1);
        int iconY = y + (height - GameCanvas2.itemImage.getHeight() >> 1);
		int StrDigit;
		String label;
		int itemType;
		ItemData item;

		if(listId == 0) {
			// The stat label is red only while this list is focused, the row is selected and stat
			// points remain.
			if(listActive && rowSelected && freeStatPoints > 0) {
				GameCanvas2.graphics.setColor(16711680);
			} else {
				GameCanvas2.graphics.setColor(0);
			}

			label = null;
			StrDigit = 0;

			if(row == 0) {
				label = "STR";
				StrDigit = GameState.strength;
			} else if(row == 1) {
				label = "DEX";
				StrDigit = GameState.dexterity;
			} else if(row == 2) {
				label = "INT";
				StrDigit = GameState.intelligence;
			} else if(row == 3) {
				label = "HP";
				StrDigit = GameState.hpPoints;
			} else if(row == 4) {
				label = "MP";
				StrDigit = GameState.mpPoints;
			}

			GameCanvas2.graphics.drawString(label, x, textY, 20);
			// Anchor 24 is Graphics.TOP | Graphics.RIGHT, so the value ends 36 pixels from the
			// right edge, just left of the 32-pixel bar icon.
			GameCanvas2.graphics.drawString(Integer.toString(StrDigit), rightX - 36, textY, 24);
			GameCanvas2.clipCanvas.drawRegion(rightX - 32, iconY, this.statBarIcons, 0, 0, 32, 12);
		} else if(listId == 1) {
			// equipImage is a strip of 13x12 cells. Slot row r uses cell r.
			GameCanvas2.clipCanvas.drawRegion(x, iconY, GameCanvas2.equipImage, row * 13, 0, 13, 12);
			GameCanvas2.graphics.setColor(0);
			if(GameState.equipped[row] < 0) {
				GameCanvas2.graphics.drawString("無裝備", x + 14, textY, 20);
			} else {
				GameCanvas2.graphics.drawString(GameData.equipment[row][GameState.equipped[row]].name, x + 14, textY, 20);
			}
		} else if(listId == 2) {
			// Pixels per point. For example, a row 116 wide leaves 100 after the 16-pixel icon,
			// and a maximum of 10 gives 10 pixels per point. skillMaxLevels[row] must not be zero.
			StrDigit = (rightX - x - 16) / GameData.skillMaxLevels[row];
			// When stepping is possible, the bar is drawn filled with bright layers. Otherwise it
			// is drawn as an outline with muted fill.
			if(listActive && rowSelected && freeUpgradePoints > 0) {
				GameCanvas2.graphics.setColor(11983786);
				CommonUtil.fillRect(GameCanvas2.graphics, x, y + 2, GameData.skillMaxLevels[row] * StrDigit, height - 4);
				GameCanvas2.graphics.setColor(16749056);
				CommonUtil.fillRect(GameCanvas2.graphics, x, y + 2, GameState.skillLevels[row] * StrDigit, 3);
				CommonUtil.fillRect(GameCanvas2.graphics, x, y + height - 4 - 1, GameState.skillLevels[row] * StrDigit, 3);
				GameCanvas2.graphics.setColor(16758272);
				CommonUtil.fillRect(GameCanvas2.graphics, x, y + 5, GameState.skillLevels[row] * StrDigit, height - 10);
			} else {
				GameCanvas2.graphics.setColor(37546);
				CommonUtil.drawRect(GameCanvas2.graphics, x, y + 2, GameData.skillMaxLevels[row] * StrDigit, height - 4);
				CommonUtil.drawCornerPixels(GameCanvas2.clipCanvas, x, y + 2, GameData.skillMaxLevels[row] * StrDigit, height - 4, 16758442);
				GameCanvas2.graphics.setColor(7190186);
				CommonUtil.fillRect(GameCanvas2.graphics, x + 1, y + 2 + 1, GameState.skillLevels[row] * StrDigit - 2, 2);
				CommonUtil.fillRect(GameCanvas2.graphics, x + 1, y + height - 5, GameState.skillLevels[row] * StrDigit - 2, 2);
				GameCanvas2.graphics.setColor(9624490);
				CommonUtil.fillRect(GameCanvas2.graphics, x + 1, y + 5, GameState.skillLevels[row] * StrDigit - 2, height - 10);
			}

			GameCanvas2.graphics.setColor(0);
			GameCanvas2.graphics.drawString(GameData.skillNames[row], x + 5, textY, 20);
			// The 16-pixel icon at offset 8 of statBarIcons fills the 16 pixels reserved when the
			// point width is computed.
			GameCanvas2.clipCanvas.drawRegion(rightX - 16, iconY, this.statBarIcons, 8, 0, 16, 12);
			if(GameState.skillHotkeys[row] == 7) {
				GameCanvas2.clipCanvas.drawRegion(x, y, this.markIcons, 10, 0, 5, 7);
			} else if(GameState.skillHotkeys[row] == 9) {
				GameCanvas2.clipCanvas.drawRegion(x, y, this.markIcons, 15, 0, 5, 7);
			}
		} else if(listId == 3) {
			GameCanvas2.clipCanvas.drawRegion(x, iconY, GameCanvas2.itemImage, 13 * GameData.bagItems[GameState.bagIds[row]].iconIndex, 0, 13, 12);
			if(GameState.bagHotkeys[row] == 0) {
				GameCanvas2.graphics.setColor(0);
			} else {
				// Bag rows that hold a hotkey are drawn in a different colour.
				GameCanvas2.graphics.setColor(18858);
			}

			GameCanvas2.graphics.drawString(new StringBuffer().append(GameData.bagItems[GameState.bagIds[row]].name).append(" ").append(GameState.bagQuantities[row]).toString(), x + 14, textY, 20);
			if(GameState.bagHotkeys[row] == 1) {
				GameCanvas2.clipCanvas.drawRegion(x, y, this.markIcons, 0, 0, 5, 7);
			} else if(GameState.bagHotkeys[row] == 3) {
				GameCanvas2.clipCanvas.drawRegion(x, y, this.markIcons, 5, 0, 5, 7);
			}
		} else if(listId < 8) {
			itemType = listId - 4;
			item = GameData.equipment[itemType][GameState.equipIds[itemType][row]];
			if(itemType == 0) {
				int level;
				// For weapons, bits 8 to 11 of the flags choose the icon. A value n above 0 uses
				// cell n + 3, so n = 1 reads from x 52, and 0 uses cell 0.
				if((level = (item.flags & 3840) >> 8) > 0) {
					GameCanvas2.clipCanvas.drawRegion(x, iconY, GameCanvas2.equipImage, 13 * (level + 3), 0, 13, 12);
				} else {
					GameCanvas2.clipCanvas.drawRegion(x, iconY, GameCanvas2.equipImage, 0, 0, 13, 12);
				}
			} else {
				// Other slot types reuse the same cell as their row in list 1.
				GameCanvas2.clipCanvas.drawRegion(x, iconY, GameCanvas2.equipImage, itemType * 13, 0, 13, 12);
			}

			if(listId == 4 && (GameData.jobWeaponMasks[GameState.job] & item.flags) == 0 || GameState.level < item.reqLevel || GameState.strength < item.reqStrength || GameState.dexterity < item.reqDexterity || GameState.intelligence < item.reqIntelligence) {
				GameCanvas2.graphics.setColor(16711680);
			} else {
				GameCanvas2.graphics.setColor(0);
			}

			GameCanvas2.graphics.drawString(new StringBuffer().append(item.name).append(" ").append(GameState.equipQuantities[itemType][row]).toString(), x + 14, textY, 20);
		} else if(GameCanvas2.saveData[this.flagIndexes[row]] > 0) {
			GameCanvas2.clipCanvas.drawRegion(x, iconY, GameCanvas2.equipImage, 117, 0, 13, 12);
			GameCanvas2.graphics.setColor(0);
			GameCanvas2.graphics.drawString(this.labels[row], x + 14, textY, 20);
		} else {
			GameCanvas2.clipCanvas.drawRegion(x, iconY, GameCanvas2.equipImage, 104, 0, 13, 12);
			GameCanvas2.graphics.setColor(11955626);
			GameCanvas2.graphics.drawString(this.labels[row], x + 14, textY, 20);
		}
	}
}

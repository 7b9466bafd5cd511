import javax.microedition.lcdui.Image;

/**
 * Menu screen with a main selector and nine list boxes. Main entry 4 and list 8 are the same list,
 * so every index coming from the main menu maps 4 to 8 before use.
 */
final class CharacterMenu extends IScreen {
    public boolean dirty;
	SelectorPanel mainMenu;
	PanelBorder cursor;
	ListBox[] slots;
	int count;
	int lastSlot;
	int freeStatPoints;
	int freeUpgradePoints;
    private int minStr;
    private int minDex;
    private int minInt;
    private int minHp;
    private int minMp;
	int[] statValues;
	Image tabIcons;
	Image statBarIcons;
	Image markIcons;
    private String[] labels;
    private int[] flagIndexes;

	public CharacterMenu() {
        this.labels = new String[] {
            "兔子1",  "兔子2",  "兔子3",  "兔子4",  "兔子5",  "兔子6",  "兔子7",  "兔子8",  "兔子9",  "兔子10", "兔子11", "兔子12", "兔子13",  "兔子14",  "兔子15"
        };
        // Parallel to labels: row r of list 8 is drawn as owned when
        // Game.itemCounts[flagIndexes[r]] > 0. Both arrays must keep the same length, since list 8
        // gets labels.length rows.
        this.flagIndexes = new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 51, 52, 53, 54, 55, 56 };

		mainMenu = new SelectorPanel();
		cursor = new PanelBorder();
		slots = new ListBox[9];

		for(int idx = 0; idx < 9; idx++) {
			this.slots[idx] = new ListBox();
		}
	}

	/**
	 * Captures the current base values as lower bounds and the unspent pools as upper bounds.
	 * Scrolling can then only take back points spent since this call. statValues must already hold
	 * at least 8 entries.
	 */
	public final void syncFromGame() {
		minStr = Player.attackBase;
		minDex = Player.defenseBase;
		minInt = Player.agilityBase;
		minHp = Player.strengthExp;
		minMp = Player.dexterityExp;

		for(int idx = 0; idx < 8; idx++) {
			this.statValues[idx] = Player.statValues[idx];
		}

		this.freeStatPoints = Player.exp;
		this.freeUpgradePoints = Player.level;

		this.slots[0].setItemCount(5);
		this.slots[1].setItemCount(4);
		this.slots[2].setItemCount(Player.skillPoints);
		this.slots[3].setItemCount(Player.bagCount);

        for(int idx = 4; idx < 8; idx++) {
            this.slots[idx].setItemCount(Player.itemCounts[idx - 4]);
        }

		this.slots[8].setItemCount(this.labels.length);

		// Clears every list before focusing list 0, so no list stays active from an earlier visit.
		for(int idx = 0; idx < 9; idx++) {
			this.slots[idx].setFocus(false);
			this.slots[idx].setActive(false);
		}

		this.mainMenu.reset();
		this.slots[0].setFocus(true);

        SelectorPanel menu;

        (menu = this.mainMenu).needsRepaint = true;
		cursor.invalidate(true);
		this.screen = mainMenu;
        this.dirty = true;
	}

	public final void update() {
		// While a popup is open, input goes only to the popup. Once it closes, the menu, the
		// cursor and the selected list are repainted over the area the popup covered.
		if(Popup.visible) {
			Popup.pollChoice();

            if(Popup.visible) {
                return;
            }

            SelectorPanel menu;

            (menu = this.mainMenu).needsRepaint = true;
            this.cursor.invalidate(true);
            this.slots[(menu = this.mainMenu).selected].requestRedraw(true);
		}

		this.screen.onUpdate();
	}

	public final void redrawAll(boolean force) {

		SelectorPanel menu;

        (menu = this.mainMenu).needsRepaint = true;
		cursor.invalidate(true);

		for(int idx = 0; idx < 9; idx++) {
			slots[idx].requestRedraw(true);
		}

	}

	public final void onPress(int from, int to) {
		if(from == 4) {
			from = 8;
		}

		if(to == 4) {
			to = 8;
		}

		cursor.invalidate(false);
		slots[from].setFocus(false);
		slots[to].setFocus(true);
		slots[to].setActive(false);
	}

	public final void onRelease(int index) {
		if(index == 4) {
			index = 8;
		}

		screen = slots[index];
		slots[index].setActive(true);
	}

	public final void onUpdate() {
		this.dirty = false;
	}

	public final void onClose() {
		this.dirty = false;
	}

	/**
	 * 繪製徽章
	 */
	public final void onDrag(int x, int y, int idx) {
		Game.buffer.drawRegion(x, y, tabIcons, idx * 20, 0, 20, 21);
	}

	/**
	 * 繪製當前選單的說明文字（兩行）
	 */
	public final void onTouch(int x, int y, int width) {
		String tooltipLeft = null;
		String tooltipRight = null;
		ListBox lb;
		int selected;

		if(screen == mainMenu) {
			SelectorPanel menu;

			if((selected = (menu = mainMenu).selected) == 0) {
				tooltipLeft = new StringBuffer().append("LV ").append(Player.levelIndex).append(" ").append(GameData.itemNames[Player.vitality]).toString();
				// Shows progress inside the current level. For example, with expTable[3]=100,
				// expTable[4]=250 and strength 130 at level 3, it shows "EXP 30/150". levelIndex +
				// 1 must be a valid index.
				tooltipRight = new StringBuffer().append("EXP ").append(Player.strength - GameData.expTable[Player.levelIndex]).append("/").append(GameData.expTable[Player.levelIndex + 1] - GameData.expTable[Player.levelIndex]).toString();
			} else if(selected == 1 || selected == 2) {
				tooltipLeft = new StringBuffer().append("HP ").append(Player.hp).append("/").append(Player.maxHp).toString();
				tooltipRight = new StringBuffer().append("MP ").append(Player.mp).append("/").append(Player.maxMp).toString();
			} else if(selected == 3) {
				tooltipLeft = new StringBuffer().append(Player.gold).append(" 楓幣").toString();
			} else if(selected == 4) {
				tooltipLeft = new StringBuffer().append(Game.itemCounts[57]).append(" 隻").toString();
				tooltipRight = "看見了!";
			}
		} else {
			int idx = ((ListBox)screen).getSlotIndex();
			lb = slots[idx];

			int optionIndex;

			if((optionIndex = lb.selectedIndex) >= 0) {
				if(idx == 0) {
					if(optionIndex == 0) {
						tooltipLeft = new StringBuffer().append("攻擊 ").append(Player.attack).append(" 防禦 ").append(Player.defense).toString();
					} else if(optionIndex == 1) {
						tooltipLeft = new StringBuffer().append("命中 ").append(Player.dodge).append(" 迴避 ").append(Player.critChance).toString();
					} else if(optionIndex == 2) {
						tooltipLeft = new StringBuffer().append("魔力").append(Player.agilityBase << 1).toString();
					} else if(optionIndex == 3) {
						tooltipLeft = new StringBuffer().append("HP ").append(Player.hp).append("/").append(Player.maxHp).toString();
					} else if(optionIndex == 4) {
						tooltipLeft = new StringBuffer().append("MP ").append(Player.mp).append("/").append(Player.maxMp).toString();
					}
				} else if(idx == 1) {
					tooltipLeft = "替換武器";
					if(Player.equipped[optionIndex] >= 0) {
						tooltipRight = GameData.shopItems[optionIndex][Player.equipped[optionIndex]].description;
					}
				} else if(idx == 2) {
					tooltipLeft = GameData.menuTexts[optionIndex];
					if(optionIndex == 0) {
						tooltipRight = new StringBuffer().append("MP").append(Player.getHitChance(0)).toString();
					} else if(optionIndex == 1) {
						// getEscapeRate(1) must not be zero. The carry limit is divided by 20
						// before it is shown as seconds.
						tooltipRight = new StringBuffer().append(100 * Player.getEscapeRate(0) / Player.getEscapeRate(1)).append("%").append(Player.getCarryLimit() / 20).append("秒").append("(MP").append(Player.getHitChance(1)).append(")").toString();
					} else if(optionIndex == 2) {
						tooltipRight = new StringBuffer().append("射擊距離").append(Player.getDodgeRate()).toString();
					} else if(optionIndex == 3) {
						tooltipRight = new StringBuffer().append(Player.getCritRate()).append("%機率").append(Player.getDamageBonus(100)).append("%ATK").toString();
					} else if(optionIndex == 4) {
						tooltipRight = new StringBuffer().append(Player.getArmorReduction(100)).append("%ATK").append(Player.getBlockRate() / 20).append("秒昏迷狀態").toString();
					} else if(optionIndex == 5) {
						tooltipRight = new StringBuffer().append(Player.getMaxStamina()).append("%機率").append(Player.getHealAmount(100)).append("%ATK").toString();
					} else if(optionIndex == 6) {
						tooltipRight = new StringBuffer().append(Player.getMagicPower(100)).append("%ATK").toString();
					} else if(optionIndex == 7) {
						tooltipRight = new StringBuffer().append(Player.getSpellDamage(100)).append("%ATK").toString();
					}
				} else if(idx == 3) {
					tooltipLeft = new StringBuffer().append("屬性 ").append(GameData.enemyTypes[Player.bagIds[optionIndex]].attribute).toString();
					tooltipRight = new StringBuffer().append("效果 ").append(GameData.enemyTypes[Player.bagIds[optionIndex]].effect).toString();
				} else if(idx < 8) {
					int slotType = idx - 4;
					tooltipLeft = new StringBuffer().append("條件 ").append(GameData.shopItems[slotType][Player.itemIds[slotType][optionIndex]].condition).toString();
					tooltipRight = new StringBuffer().append("屬性 ").append(GameData.shopItems[slotType][Player.itemIds[slotType][optionIndex]].description).toString();
				} else if(idx == 8) {
					tooltipLeft = new StringBuffer().append(Game.itemCounts[57]).append(" 隻").toString();
					tooltipRight = "看見了!";
				}
			}
		}

		Game.graphics.setColor(0);

		if(tooltipLeft != null) {
			Game.graphics.drawString(tooltipLeft, x, y, 20);
		}

		if(tooltipRight != null) {
			Game.graphics.drawString(tooltipRight, x, y + Game.fontHeight, 20);
		}
	}

	public final void onHide() {
        this.dirty = false;
	}

	public final void onShow() {
		cursor.invalidate(false);
	}

	/**
	 * direction is the row picked in the list given by slotType. For list 1 it is the equipment
	 * type, which opens item list 4 + type.
	 */
	public final void onHold(int slotType, int direction) {
		if(slotType == 1) {
			slots[slotType].setFocus(false);
			slots[slotType].setActive(false);
			slots[direction + 4].setFocus(true);
			slots[direction + 4].setActive(true);
			screen = slots[direction + 4];
		} else if(slotType == 3) {
			// Bag items with flag 8 cannot be used here. Items with flag 32 are applied but not
			// removed, and their list is not redrawn.
			if((GameData.enemyTypes[Player.bagIds[direction]].flags & 8) == 0) {
				Player.applyItemEffect(Player.bagIds[direction]);

				if((GameData.enemyTypes[Player.bagIds[direction]].flags & 32) == 0) {
					ListBox lb;
					int oldCount;
					int newCount;
					// The count shrinks only when the last unit goes, so the list is resized only
					// then.
					if((oldCount = (lb = slots[slotType]).itemCount) != (newCount = Player.removeBagItem(Player.bagIds[direction]))) {
						slots[slotType].setItemCount(newCount);
					}

					slots[slotType].requestRedraw(false);
					return;
				}
			}
		} else {
			if(slotType > 3 && slotType < 8) {
				int idx = slotType - 4;
				ItemData itemData = GameData.shopItems[idx][Player.itemIds[idx][direction]];

				// These are the same requirements onLayout uses to draw an item in red. Change
				// both together.
				if(slotType == 4 && (GameData.itemCounts[Player.vitality] & itemData.flags) == 0 || Player.levelIndex < itemData.reqLevel || Player.attackBase < itemData.reqStrength || Player.defenseBase < itemData.reqDexterity || Player.agilityBase < itemData.reqIntelligence) {
					return;
				}

				int oldEquip = Player.equipped[idx];
				Player.equipped[idx] = Player.itemIds[idx][direction];

				// The old item goes back into the list before the new one is taken out. Each call
				// returns the new count, so the list length stays in step.
				if(oldEquip >= 0) {
					slots[slotType].setItemCount(Player.addItemEntry(idx, oldEquip));
				}

				slots[slotType].setItemCount(Player.removeItemEntry(idx, Player.equipped[idx]));

				if(oldEquip >= 0) {
					if(Player.vitality > 0) {
						int oldFlags = GameData.shopItems[idx][oldEquip].flags;
						int newFlags = GameData.shopItems[idx][Player.equipped[idx]].flags;
						// A change in the low three flag bits or in bits 8 to 11 reloads the
						// level. Values 1 and 2 load each other's level and any other value loads
						// itself. The popup and the reload cover the screen, so the menu, the
						// cursor and lists 0 to 7 are repainted.
						if((oldFlags & 7) != (newFlags & 7) || (oldFlags & 3840) != (newFlags & 3840)) {
							Popup.show("武器交替中…", 0);
							if(Player.vitality == 1) {
								Game.setLevel(2);
							} else if(Player.vitality == 2) {
								Game.setLevel(1);
							} else {
								Game.setLevel(Player.vitality);
							}

                            SelectorPanel menu;

                            (menu = this.mainMenu).needsRepaint = true;
							cursor.invalidate(true);

							for(int jdx = 0; jdx < 8; jdx++) {
								slots[jdx].requestRedraw(true);
							}
						}
					}
				}

				Player.recalcStats();
				slots[slotType].setFocus(false);
				slots[slotType].setActive(false);
				slots[1].setFocus(true);
				slots[1].setActive(true);
				screen = slots[1];
			}
		}
	}

	/**
	 * Closing an item list returns to the equipment list. Closing any other list returns to the
	 * main menu.
	 */
	public final void onKey(int slotType) {
		if(slotType >= 4 && slotType < 8) {
			cursor.invalidate(false);
			slots[slotType].setFocus(false);
			slots[slotType].setActive(false);
			slots[1].setFocus(true);
			slots[1].setActive(true);
			screen = slots[1];
		} else {
			cursor.invalidate(false);
			slots[slotType].setActive(false);
			screen = mainMenu;
		}
	}

	public final void onScroll(int slotType, int row, int delta) {
		if(slotType == 0) {
			// Points come from Player.exp, which must stay between 0 and the pool captured on
			// open. For example, with a pool of 5 and exp 5, delta +1 leaves 4, while delta -1
			// would make 6 and is refused.
			if(freeStatPoints <= 0 || Player.exp - delta < 0 || Player.exp - delta > freeStatPoints) {
				return;
			}

			// Each row refuses a refund that would drop its stat below the value captured on open.
			if(row == 0) {
				if(Player.attackBase + delta < minStr) {
					return;
				}

				Player.intelligence += delta;

			} else if(row == 1) {
				if(Player.defenseBase + delta < minDex) {
					return;
				}

				Player.wisdom += delta;
			} else if(row == 2) {
				if(Player.agilityBase + delta < minInt) {
					return;
				}

				Player.luck += delta;
			} else if(row == 3) {
				if(Player.strengthExp + delta < minHp) {
					return;
				}

				Player.strengthExp += delta;
			} else if(row == 4) {
				if(Player.dexterityExp + delta < minMp) {
					return;
				}

				Player.dexterityExp += delta;
			}

			Player.exp -= delta;
			Player.recalcStats();

		} else {
			// Only list 2 draws on the upgrade pool, Player.level, with the same bounds as above.
			// The upper limit per row comes from GameData.menuIds.
			if(slotType != 2 || freeUpgradePoints <= 0 || Player.level - delta < 0 || Player.level - delta > freeUpgradePoints) {
				return;
			}

			if(Player.statValues[row] + delta >= statValues[slots[2].selectedIndex] && Player.statValues[slots[2].selectedIndex] + delta <= GameData.menuIds[slots[2].selectedIndex]) {
				Player.statValues[row] += delta;
				Player.level -= delta;
				Player.recalcStats();
			}
		}

		cursor.invalidate(false);
		slots[slotType].requestRedraw(false);
	}

	public final void onZoom(int slotType, int row, int key) {
		if(slotType == 2 && (key == 7 || key == 9)) {

			// Rows whose menuFlags entry is 0 cannot take a hotkey.
			if(GameData.menuFlags[row] == 0) {
				return;
			}

			// Each hotkey, 7 or 9 for skills and 1 or 3 for bag items, belongs to at most one
			// entry. The current holder is cleared before the new row is set, so giving a row its
			// own key again keeps it.
			for(int idx = 0; idx < Player.skillPoints; ++idx) {
				if(Player.slotTypes[idx] == key) {
					Player.slotTypes[idx] = 0;
					break;
				}
			}

			Player.slotTypes[row] = key;
			Player.findSpecialSlots();
			slots[slotType].requestRedraw(false);
		} else if(slotType == 3 && (key == 1 || key == 3)) {

			if((GameData.enemyTypes[Player.bagIds[row]].flags & 8) != 0) {
				Game.showMessage("無法分配快速鍵的道具。", 0);
				return;
			}

			for(int idx = 0; idx < Player.bagCount; ++idx) {
				if(Player.bagFlags[idx] == key) {
					Player.bagFlags[idx] = 0;
					break;
				}
			}

			Player.bagFlags[row] = key;
			slots[slotType].requestRedraw(false);
		}
	}

	public final void onLayout(int slotType, int x, int y, int width, int height, int row, boolean focused, boolean highlighted) {
		int idx1 = x + width;
        // Centres text in the row, because the shift binds after the subtraction. For example,
        // height 20 and font height 12 give y + 4.
        int itemHeight = y + (height - Game.fontHeight >> 1);
        int iconImageHeight = y + (height - Game.bagIconSheet.getHeight() >> 1);
		int StrDigit;
		String StrTypeTooltip;
		int itemType;
		ItemData item;

		if(slotType == 0) {
			// Red marks the focused stat row while points remain to spend.
			if(focused && highlighted && freeStatPoints > 0) {
				Game.graphics.setColor(16711680);
			} else {
				Game.graphics.setColor(0);
			}

			StrTypeTooltip = null;
			StrDigit = 0;

			if(row == 0) {
				StrTypeTooltip = "STR";
				StrDigit = Player.attackBase;
			} else if(row == 1) {
				StrTypeTooltip = "DEX";
				StrDigit = Player.defenseBase;
			} else if(row == 2) {
				StrTypeTooltip = "INT";
				StrDigit = Player.agilityBase;
			} else if(row == 3) {
				StrTypeTooltip = "HP";
				StrDigit = Player.strengthExp;
			} else if(row == 4) {
				StrTypeTooltip = "MP";
				StrDigit = Player.dexterityExp;
			}

			Game.graphics.drawString(StrTypeTooltip, x, itemHeight, 20);
			Game.graphics.drawString(Integer.toString(StrDigit), idx1 - 36, itemHeight, 24);
			Game.buffer.drawRegion(idx1 - 32, iconImageHeight, this.statBarIcons, 0, 0, 32, 12);
		} else if(slotType == 1) {
			Game.buffer.drawRegion(x, iconImageHeight, Game.iconSheet, row * 13, 0, 13, 12);
			Game.graphics.setColor(0);
			if(Player.equipped[row] < 0) {
				Game.graphics.drawString("無裝備", x + 14, itemHeight, 20);
			} else {
				Game.graphics.drawString(GameData.shopItems[row][Player.equipped[row]].name, x + 14, itemHeight, 20);
			}
		} else if(slotType == 2) {
			// Pixels per point. For example, a row 116 wide leaves 100 after the 16-pixel icon,
			// and a maximum of 10 gives 10 pixels per point. menuIds[row] must not be zero.
			StrDigit = (idx1 - x - 16) / GameData.menuIds[row];
			if(focused && highlighted && freeUpgradePoints > 0) {
				Game.graphics.setColor(11983786);
				DrawUtil.drawBorderStyled(Game.graphics, x, y + 2, GameData.menuIds[row] * StrDigit, height - 4);
				Game.graphics.setColor(16749056);
				DrawUtil.drawBorderStyled(Game.graphics, x, y + 2, Player.statValues[row] * StrDigit, 3);
				DrawUtil.drawBorderStyled(Game.graphics, x, y + height - 4 - 1, Player.statValues[row] * StrDigit, 3);
				Game.graphics.setColor(16758272);
				DrawUtil.drawBorderStyled(Game.graphics, x, y + 5, Player.statValues[row] * StrDigit, height - 10);
			} else {
				Game.graphics.setColor(37546);
				DrawUtil.drawRect(Game.graphics, x, y + 2, GameData.menuIds[row] * StrDigit, height - 4);
				DrawUtil.drawCornerPixels(Game.buffer, x, y + 2, GameData.menuIds[row] * StrDigit, height - 4, 16758442);
				Game.graphics.setColor(7190186);
				DrawUtil.drawBorderStyled(Game.graphics, x + 1, y + 2 + 1, Player.statValues[row] * StrDigit - 2, 2);
				DrawUtil.drawBorderStyled(Game.graphics, x + 1, y + height - 5, Player.statValues[row] * StrDigit - 2, 2);
				Game.graphics.setColor(9624490);
				DrawUtil.drawBorderStyled(Game.graphics, x + 1, y + 5, Player.statValues[row] * StrDigit - 2, height - 10);
			}

			Game.graphics.setColor(0);
			Game.graphics.drawString(GameData.menuNames[row], x + 5, itemHeight, 20);
			Game.buffer.drawRegion(idx1 - 16, iconImageHeight, this.statBarIcons, 8, 0, 16, 12);
			// Small marks show which row holds hotkey 7 or 9. The bag list below does the same for
			// keys 1 and 3.
			if(Player.slotTypes[row] == 7) {
				Game.buffer.drawRegion(x, y, this.markIcons, 10, 0, 5, 7);
			} else if(Player.slotTypes[row] == 9) {
				Game.buffer.drawRegion(x, y, this.markIcons, 15, 0, 5, 7);
			}
		} else if(slotType == 3) {
			Game.buffer.drawRegion(x, iconImageHeight, Game.bagIconSheet, 13 * GameData.enemyTypes[Player.bagIds[row]].iconIndex, 0, 13, 12);
			if(Player.bagFlags[row] == 0) {
				Game.graphics.setColor(0);
			} else {
				Game.graphics.setColor(18858);
			}

			Game.graphics.drawString(new StringBuffer().append(GameData.enemyTypes[Player.bagIds[row]].name).append(" ").append(Player.bagQuantities[row]).toString(), x + 14, itemHeight, 20);
			if(Player.bagFlags[row] == 1) {
				Game.buffer.drawRegion(x, y, this.markIcons, 0, 0, 5, 7);
			} else if(Player.bagFlags[row] == 3) {
				Game.buffer.drawRegion(x, y, this.markIcons, 5, 0, 5, 7);
			}
		} else if(slotType < 8) {
			itemType = slotType - 4;
			item = GameData.shopItems[itemType][Player.itemIds[itemType][row]];
			if(itemType == 0) {
				int level;
				// Bits 8 to 11 select the weapon icon. For example, flags 0x200 gives level 2,
				// which is column 5 at x 65. A value of 0 uses the first icon.
				if((level = (item.flags & 3840) >> 8) > 0) {
					Game.buffer.drawRegion(x, iconImageHeight, Game.iconSheet, 13 * (level + 3), 0, 13, 12);
				} else {
					Game.buffer.drawRegion(x, iconImageHeight, Game.iconSheet, 0, 0, 13, 12);
				}
			} else {
				Game.buffer.drawRegion(x, iconImageHeight, Game.iconSheet, itemType * 13, 0, 13, 12);
			}

			if(slotType == 4 && (GameData.itemCounts[Player.vitality] & item.flags) == 0 || Player.levelIndex < item.reqLevel || Player.attackBase < item.reqStrength || Player.defenseBase < item.reqDexterity || Player.agilityBase < item.reqIntelligence) {
				Game.graphics.setColor(16711680);
			} else {
				Game.graphics.setColor(0);
			}

			Game.graphics.drawString(new StringBuffer().append(item.name).append(" ").append(Player.itemQuantities[itemType][row]).toString(), x + 14, itemHeight, 20);
		} else if(Game.itemCounts[this.flagIndexes[row]] > 0) {
			Game.buffer.drawRegion(x, iconImageHeight, Game.iconSheet, 117, 0, 13, 12);
			Game.graphics.setColor(0);
			Game.graphics.drawString(this.labels[row], x + 14, itemHeight, 20);
		} else {
			Game.buffer.drawRegion(x, iconImageHeight, Game.iconSheet, 104, 0, 13, 12);
			Game.graphics.setColor(11955626);
			Game.graphics.drawString(this.labels[row], x + 14, itemHeight, 20);
		}
	}
}

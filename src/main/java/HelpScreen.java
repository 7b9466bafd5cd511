/**
 * A help menu whose row callbacks draw six numbered topic rows, with each row's text vertically
 * centred and coloured by its highlight state. Choosing row 0 to 5 opens that topic's text in a
 * DialogBox. Back and exit both just clear active, the only state these methods change. Rows and
 * texts share the same indexes, so adding a topic means editing drawListRow and onRowChosen
 * together. The text Y uses (rowHeight - fontHeight) >> 1 with subtraction binding first:
 * rowHeight 20 and fontHeight 14 give an offset of 3. Any index outside 0 to 5 leaves the string
 * null and draws nothing. Anchor 20 is Graphics.TOP | LEFT.
 */
final class HelpScreen extends EventAdapter {
	public boolean active;
	ListBox list;
	public int x;
	public int y;
	public int width;
	public int height;
	boolean needsRedraw;

	/**
	 * Topics 0 to 5 match the list rows drawn by drawListRow; any other topic shows nothing.
	 */
	public final void onRowChosen(int menuId, int topic) {
		if (topic == 0)
			DialogBox.show("\u79fb\u52d5:2,4,6,8\u865f\u9375  \u78ba\u8a8d/\u884c\u52d5:5\u865f\u9375  \u9053\u5177\u5feb\u901f\u9375:1,3\u865f\u9375  \u6280\u80fd\u5feb\u901f\u9375:7,9\u865f\u9375  \u8ff7\u4f60map /World map :0\u865f\u9375  \u7269\u54c1\u6b04\u9078\u55ae:*\u865f\u9375  \u904a\u6232\u9078\u55ae:#\u865f\u9375", 0, 1);
		else if (topic == 1)
			DialogBox.show("\u6d3b\u52d5\u662f\u904a\u6232\u9032\u884c\u7684\u8173\u672c\u3002 \u4efb\u52d9\u53ef\u4ee5\u5f9e\u6751\u838a\u88e1\u7684NPC\u7372\u5f97\uff0c\u8ca0\u8cac\u89d2\u8272\u6709\u6548\u7684\u990a\u6210\u3002", 0, 1);
		else if (topic == 2)
			DialogBox.show("\u4f9d\u8f49\u8077\u7684\u4e0d\u540c\u53ef\u4ee5\u5b78\u7fd2\u5230\u4e0d\u540c\u7684\u6280\u80fd\u3002 \u7b49\u7d1a\u5347\u7d1a\u6642\u6309*\u9375\u53ef\u4ee5\u8abf\u6574\u8eab\u4efd\u4e26\u4f7f\u89d2\u8272\u6210\u9577\u3002", 0, 1);
		else if (topic == 3)
			DialogBox.show("\u53ef\u4ee5\u5f9e\u5f13\u7bad\u624b\u6751\u7684\u9577\u8001\u65af\u5766\u90a3\u88e1\u8f49\u8077\u3002 \u5404\u7a2e\u8f49\u8077\u9700\u65bc\u7b49\u7d1a 10, 20, 30\u6642\u57f7\u884c\uff0c\u800c\u4e14\u5fc5\u9808\u8981\u6709\u9f8d\u722a\u3002",
					0, 1);
		else if (topic == 4)
			DialogBox
					.show("\u5177\u5099\u9632\u79a6\u9053\u5177(\u93a7\u7532, \u5e3d\u5b50, \u978b\u5b50\u7b49)\u548c\u653b\u64ca\u6b66\u5668(\u5404\u5c6c\u6027\u5225\u5f13/\u5f29)\u7b49\u591a\u6a23\u6027\u7684\u9053\u5177\u3002", 0, 1);
		else if (topic == 5)
			DialogBox.show("\u6953\u4e4b\u8c37\u652f\u63f4World map\u3002 \u904a\u6232\u4e2d\u63090\u865f\u9375\u5c31\u53ef\u4ee5\u770b\u898bWorld map\u3002", 0, 1);
	}

	public final void onListBack(int keyCode) {
		active = false;
	}

	public final void onListExit() {
		active = false;
	}

	public final void drawListRow(int areaX, int textX, int rowY, int rowWidth, int rowHeight, int index,
			boolean focused, boolean highlighted) {
		int textY;
		textY = rowY + (rowHeight - GameCanvas2.fontHeight >> 1);
		if (highlighted) {
			GameCanvas2.graphics.setColor (14352384);
		} else {
			GameCanvas2.graphics.setColor (0);
		}
		String s = null;
		if (index == 0) {
			s = "1.\u57fa\u672c\u64cd\u4f5c\u6cd5";
		} else if (index == 1) {
			s = "2.\u6d3b\u52d5,\u4efb\u52d9";
		} else if (index == 2) {
			s = "3.\u6280\u80fd\u548c\u80fd\u529b\u503c";
		} else if (index == 3) {
			s = "4.\u8f49\u8077\u7cfb\u7d71";
		} else if (index == 4) {
			s = "5.\u5404\u5f0f\u5404\u6a23\u7684\u9053\u5177";
		} else if (index == 5) {
			s = "6.\u5176\u5b83";
		}
		if (s != null) {
			GameCanvas2.graphics.drawString (s, textX, textY, 20);
		}
	}
}

/*
 * Implements a menu screen for a 176×220 area: each instance keeps a Vector of items, each an
 * Object[3] of rendered images or layouts, an Integer type and the source data, and draws them
 * under a shared header and background. Static setup comes first: setFonts builds the text cursor
 * and title image, loadGraphics composes the 172-pixel-wide row and box images into ResourceStore,
 * and initStatics loads the background and glow data that updateProgress uses. Each frame, draw or
 * drawFull paints the items and then lets moveSelection or handleEdit react to the key state in
 * GameCanvas; state 4 marks that selection holds the chosen index. The static activeCanvas and
 * previousCanvas pair drives a horizontal slide between two instances, and frameTick and
 * elapsedTime are static, so all instances share one clock.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * 菜单画布
 */
public final class Canvas2 implements LookupTables, Constants {
	/**
	 * 1 navigates, 2 finishes on the next frame, 3 edits text, 4 is done and draw returns at once.
	 */
	private int state;//状态
	public static Image background;//背景图
	private static int[] glowSource;//发光材料
	private static int[] glowBuffer;//发光缓存
	private static Image titleImage;//标题
	private Image titleText;//标题文字
	private static Image cursorImage;//光标
	public boolean backEnabled = true;//展示图标
	public static boolean resourcesLoaded = false;//资源是否已加载
	private static int frameTick;//帧滴答
	private static int elapsedTime;//已过时间
	private static int lineHeight;//行高
	private static int[] rowPixels;//行像素
	/**
	 * −1 means no item is under the cursor, which is where addItem leaves it.
	 */
	public int cursor;//选中
	/**
	 * Set from cursor when the menu finishes, −1 until then.
	 */
	public int selection = -1;//结果索引
	private Vector items = new Vector();//项目向量
	private static int cursorWidth;//光标宽度
	private static int itemOffsetY;//项目偏移
	private static Canvas2 previousCanvas;//之前画布
	private static Canvas2 activeCanvas;//活动画布
	public int slideX;//滑动X
	private int clipX = -1;//剪辑X
	public static BitmapFont font;//大位图字体
	public static BitmapFont smallFont;//小位图字体
	/**
	 * Starts at 0, so the first reset after construction moves the cursor to item 0.
	 */
	public int pendingSelect;//待选中
	private boolean editing;//编辑中
	public static int contentHeight;//内容高度
	private static int lastScrollTick = 0;//上次按键时间
	private static int lastKey = -1;//上次按键
	/**
	 * charCycle, cursorPos, lastKey and lastScrollTick are static, so only one menu can be edited
	 * at a time.
	 */
	private static int charCycle;//字切换
	private static int cursorPos;//光标位置
	private static int[] digitKeys = new int[]{ //数字键
			Canvas.KEY_NUM0, Canvas.KEY_NUM1, Canvas.KEY_NUM2, 
			Canvas.KEY_NUM3, Canvas.KEY_NUM4, Canvas.KEY_NUM5, 
			Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8, 
			Canvas.KEY_NUM9
	};
	private Image pageLabel;//页面标签
	
	/**
	 * Filled by initGlowAlpha and indexed by the distance behind the progress edge in
	 * updateProgress.
	 */
	private static final int[] glowAlpha = new int[20];//发光透明
	
	/**
	 * setFonts must run first, because the title text is rendered with font.
	 */
	public Canvas2(String text) {
		// Advances GameCanvas.loadProgress once per constructed menu; the title text is kept only
		// if renderText returns images.
		GameCanvas.loadProgress++;
		Image[] images;
		if ((images = font.renderText(text, false)) != null) {
			titleText = images[0];
		}

		// These two fields are static, so constructing any menu restarts the clock shared by all
		// of them.
		frameTick = 0;
		elapsedTime = 0;
		state = 1;
	}

	public static void initStatics() throws Exception {
		initGlowAlpha();
		// updateProgress reads glowSource as rows of 176 pixels, 13 rows in all, and glowBuffer
		// matches its length to hold the masked copy.
		glowSource = (int[]) ResourceStore.loadObject(6, 0);
		glowBuffer = new int[glowSource.length];
		background = (Image) ResourceStore.loadObject(7, 0);
		resourcesLoaded = true;
	}

	/**
	 * Builds the shared menu images from pixel arrays in ResourceStore and stores them under the
	 * Constants slots that drawItems, drawFooter and drawProgress read.
	 */
	public static void loadGraphics() throws Exception {
		ResourceStore.setSlotFlag(8, 1);
		ResourceStore.setSlotFlag(9, 1);
		// Scratch buffer that composeImage fills for each of the three 22-pixel row images; it
		// must exist before those calls and is dropped after them.
		rowPixels = new int[172 * 22];
		ResourceStore.setObject(Constants.ITEM_IMAGE, composeImage(10, 11, 12));
		ResourceStore.setObject(Constants.LABEL_IMAGE, composeImage(13, 14, 15));
		ResourceStore.setObject(Constants.SELECTED_IMAGE, composeImage(16, 17, 18));
		rowPixels = null;
		ResourceStore.loadObject(19, 2);
		ResourceStore.loadObject(20, 2);
		int[] topPixels = new int[172 * 18];
		int[] bottomPixels = new int[172 * 18];
		int[] corner = (int[]) ResourceStore.loadObject(21, 0);
		// The corner array stores its width in its last element, after the rows of pixels.
		int cornerWidth = corner[corner.length - 1];
		int[] fillColors = (int[]) ResourceStore.loadObject(22, 0);

		// 左角
		for (int row = 18; row-- > 0;) {
			// Copies the corner, 18 rows of cornerWidth pixels, into the left end of each top row.
			int src = row * cornerWidth;
			int dst = row * 172;
			for (int col = cornerWidth; col-- > 0;) {
				topPixels[dst + col] = corner[src + col];
			}
		}

		for (int row = 18; row-- > 0;) {
			int rowStart = row * 172;
			int rowEnd = (row + 1) * 172 - 1;
			// 右角为左角的镜像
			for (int col = cornerWidth; col-- > 0;) {
				// Mirrors horizontally: column 0 goes to 171, column 1 to 170, and so on.
				topPixels[rowEnd - col] = topPixels[rowStart + col];
			}

			// Rows beyond fillColors get the same fixed ARGB value used for the middle of the line
			// image.
			if (row < fillColors.length) {
				for (int col = cornerWidth; col < 172 - cornerWidth; col++) {
					topPixels[rowStart + col] = fillColors[row];
				}
			} else {
				for (int col = cornerWidth; col < 172 - cornerWidth; col++) {
					topPixels[rowStart + col] = 2133740640;
				}
			}

			// 底边为顶边旋转180度
			for (int col = 172; col-- > 0;) {
				// Index i maps to length−1−i, so row 0 column 0 lands at row 17 column 171,
				// flipping the top image both ways.
				bottomPixels[topPixels.length - (rowStart + col) - 1] = topPixels[rowStart + col];
			}
		}

		ResourceStore.setObject(Constants.BOX_TOP_IMAGE, Image.createRGBImage(topPixels, 172, 18, true));
		ResourceStore.setObject(Constants.BOX_BOTTOM_IMAGE, Image.createRGBImage(bottomPixels, 172, 18, true));
		int[] edge = (int[]) ResourceStore.loadObject(23, 0);
		// edge has no width entry, so its whole length is the margin on each side.
		int edgeWidth = edge.length;
		int[] linePixels = new int[172];

		for (int col = edgeWidth; col-- > 0;) {
			int color = edge[col];
			// Each edge pixel is written at both ends, mirrored around the center.
			linePixels[171 - col] = color;
			linePixels[col] = color;
		}

		for (int col = edgeWidth; col < 172 - edgeWidth; col++) {
			linePixels[col] = 2133740640;
		}

		ResourceStore.setObject(Constants.BOX_LINE_IMAGE, Image.createRGBImage(linePixels, 172, 1, true));
		lineHeight = ((Image) ResourceStore.loadObject(24, 2)).getHeight();
		int[] shadowPixels = new int[220 * 15];

		// 两侧渐变的阴影
		for (int col = 8; col-- > 0;) {
			// Alpha is 255*col/8 for col 0..7, so the outer column is fully transparent and col 4
			// gets 127; the same value goes to the mirrored column 14−col.
			int color = 0x5a738c | 255 * col / 8 << 24;
			for (int y = 220; y-- > 0;) {
				int rowStart = y * 15;
				shadowPixels[rowStart + col] = color;
				shadowPixels[rowStart + 15 - 1 - col] = color;
			}
		}

		ResourceStore.setObject(Constants.SHADOW_IMAGE, Image.createRGBImage(shadowPixels, 15, 220, true));
		// Height from the top of the screen through the 18-pixel box top under the header: 28 +
		// header height + 2 + 18.
		contentHeight = 28 + ResourceStore.getImage(24).getHeight() + 2 + 18;
	}

	public static void releaseGraphics() {
		font = null;
		smallFont = null;
	}

	public static void setFonts(BitmapFont main, BitmapFont small, String title) {
		font = main;
		smallFont = small;
		// The cursor image is two pixels wide; rows 2 to rowHeight−2 are opaque white (−1), e.g.
		// rows 2..10 for a 12-pixel font, leaving a gap at top and bottom.
		int[] pixels = new int[2 * font.rowHeight];

		for (int row = font.rowHeight - 2; row > 1; --row) {
			pixels[row << 1] = -1;//画光标
			pixels[(row << 1) + 1] = -1;
		}

		cursorImage = Image.createRGBImage(pixels, 2, font.rowHeight, true);
		// Centers a text row in a 22-pixel item row; a 12-pixel font gives 5.
		itemOffsetY = (22 - font.rowHeight) / 2;
		cursorWidth = cursorImage.getWidth();
		titleImage = font.renderText(title, true)[1];
	}

	/**
	 * Fills rowPixels with a 172×22 image: the left piece at columns 0..leftWidth−1, fill[row]
	 * across the middle and the right piece ending at column 171, so every pixel is written;
	 * rowPixels must be allocated first.
	 */
	private static Image composeImage(int fillId, int rightId, int leftId) throws Exception {
		int[] fill = (int[]) ResourceStore.loadObject(fillId, 0);//基础
		int[] right = (int[]) ResourceStore.loadObject(rightId, 0);
		int rightWidth = right[right.length - 1];
		int[] left = (int[]) ResourceStore.loadObject(leftId, 0);
		int leftWidth = left[left.length - 1];

		for (int row = 22; row-- > 0;) {
			int rowStart = row * 172;
			int src = row * leftWidth;

			for (int col = leftWidth; col-- > 0;) {
				rowPixels[rowStart + col] = left[src + col];
			}

			// Counts down from 171−rightWidth to leftWidth, covering exactly the gap between the
			// two pieces.
			for (int col = 172 - rightWidth; col-- > leftWidth;) {
				rowPixels[rowStart + col] = fill[row];
			}

			int rightStart = rowStart + (172 - rightWidth);
			src = row * rightWidth;

			for (int col = rightWidth; col-- > 0;) {
				rowPixels[rightStart + col] = right[src + col];
			}
		}

		return Image.createRGBImage(rowPixels, 172, 22, true);
	}

	/*
	 * 渲染
	 */
	public final void draw(Graphics graphics, int delta) {
		// State 2 only turns into 4 through finish; state 4 returns before the back icon and the
		// clock update.
		switch (state) {
			case 1:
				this.drawPanel(graphics);
				this.moveSelection();
				break;
			case 2:
				this.finish();
				break;
			case 3:
				drawPanel(graphics);
				handleEdit();
				break;
			case 4:
				return;
		}

		if (backEnabled) {
			// Anchor 40 is BOTTOM|RIGHT, placing the image in the lower right corner of the
			// 176×220 area.
			graphics.drawImage(ResourceStore.getImage(20), 176, 220, 40);
		}

		++frameTick;
		elapsedTime += delta;
	}

	// 编辑
	private void handleEdit() {
		// Multi-tap text entry for the item under the cursor, which must be type 2; item[2] holds
		// the text and, after any change, item[0] is laid out again as the parts before and after
		// cursorPos for drawItems.
		Object[] item = (Object[]) items.elementAt(cursor);
		String text = (String) item[2];
		boolean updated = false;

		// After setEditing(true), the first key press clears the text, once; presses with the
		// center action are excluded unless they come from NUM5.
		if (GameCanvas.keyDown && (GameCanvas.keyAction != 8 || GameCanvas.keyCode == Canvas.KEY_NUM5) && editing) {
			text = "";
			item[2] = "";
			cursorPos = 0;
			editing = false;
			updated = true;
		}

		if (GameCanvas.keyUp) {
			// Releasing a key restarts the 1000 ms timer used by the long-press and multi-tap
			// timeout checks below.
			lastScrollTick = elapsedTime;
		}

		int i;
		for (i = digitKeys.length; i-- > 0;) {//多键输入逻辑，数字键
			if (digitKeys[i] == GameCanvas.keyCode) {
				if (GameCanvas.keyDown) {
					// Pressing the same digit again cycles through its character set and replaces
					// the character just before the cursor; a set of 4 entries steps 0, 1, 2, 3,
					// 0.
					if (lastKey == i) {
						charCycle = (charCycle + 1) % BitmapFont.charSets[i].length;

						if (cursorPos > 0) {
							item[2] = text.substring(0, cursorPos - 1)
							+ BitmapFont.charSets[i][charCycle]
							+ text.substring(cursorPos, text.length());
						}

						updated = true;
					} else if (text.length() <= 8) {
						charCycle = 0;
						lastKey = i;

						// NUM0 at the start of the text inserts nothing, and the break also skips
						// the long-press check for this frame.
						if (GameCanvas.keyCode == Canvas.KEY_NUM0 && cursorPos == 0) {
							break;
						}

						item[2] = text.substring(0, cursorPos)
						+ BitmapFont.charSets[i][charCycle]
								+ text.substring(cursorPos, text.length());
						++cursorPos;

						updated = true;
					}
				}
			}

			// Holding the current multi-tap key for over 1000 ms replaces the character before the
			// cursor with the digit itself, e.g. i = 7 gives "7"; at cursor 0 the digit is
			// prepended instead.
			if (digitKeys[i] == GameCanvas.keyCode && GameCanvas.stateChanged && elapsedTime - lastScrollTick > 1000
					&& lastKey == i) {
				if (cursorPos == 0) {
					item[2] = i + text;
					++cursorPos;
				} else {
					item[2] = text.substring(0, cursorPos - 1)
					+ i
					+ text.substring(cursorPos, text.length());
				}

				GameCanvas.resetKeys();
				updated = true;
			}
		}
		
		// After 1000 ms without an edit the multi-tap sequence ends, so the same key next starts a
		// new character.
		if (elapsedTime - lastScrollTick > 1000) {
			lastKey = -1;
			lastScrollTick = elapsedTime;
		}

		// -8 为清除键
		if (GameCanvas.keyDown && GameCanvas.keyCode == -8 && text.length() > 0 && cursorPos > 0) {
			item[2] = text.substring(0, cursorPos - 1)
					+ text.substring(cursorPos, text.length());

			// Leading spaces are stripped after the deletion.
			while (((String) item[2]).startsWith(" ")) {
				item[2] = ((String) item[2]).substring(1);
			}

			--cursorPos;
			lastKey = -1;
			lastScrollTick = elapsedTime;
			updated = true;
		}

		// Cursor moves and confirm run only when nothing changed this frame; the keyCode checks
		// stop NUM4, NUM6 and NUM5 from both typing and moving.
		if (!updated) {
			switch (GameCanvas.keyAction) {
				case 2:
					if (GameCanvas.keyDown && GameCanvas.keyCode != Canvas.KEY_NUM4) {
						if (cursorPos > 0) {
							--cursorPos;
						}

						lastKey = -1;
						updated = true;
					}
					break;
				case 5:
					if (GameCanvas.keyDown && GameCanvas.keyCode != Canvas.KEY_NUM6) {
						if (cursorPos < ((String) item[2]).length()) {
							++cursorPos;
						}

						lastKey = -1;
						updated = true;
					}
					break;
				case 8:
					if (GameCanvas.keyDown && GameCanvas.keyCode != Canvas.KEY_NUM5) {
						// Trimmed empty text keeps the editor open; otherwise the text is laid out
						// with no cursor split and the menu finishes with selection set.
						item[2] = ((String) item[2]).trim();
						if (((String) item[2]).length() == 0) {
							return;
						}

						item[0] = new int[][] { font.layout((String) item[2]), font.layout("") };
						frameTick = elapsedTime = 0;
						selection = cursor;
						state = 4;
						return;
					}
					break;
			}
		}

		// Both halves are laid out again so drawItems can place the cursor bar between them.
		if (updated) {
			String s = (String) item[2];
			item[0] = new int[][] {
					font.layout(s.substring(0, cursorPos)), //光标前文本
					font.layout(s.substring(cursorPos, s.length()))//光标后文本
			};
			lastScrollTick = elapsedTime;
		}
	}
	/*
	 * 完成
	 */
	private void finish() {
		selection = cursor;
		state = 4;
	}

	/*
	 * 绘制面板
	 */
	private void drawPanel(Graphics graphics) {
		// A newly active canvas moves the old active one into previousCanvas, clears the clip of
		// the canvas before that, and starts sliding in from −16.
		if (activeCanvas != this) {
			if (previousCanvas != null) {
				previousCanvas.clipX = -1;
			}

			previousCanvas = activeCanvas;
			activeCanvas = this;
			slideX = -16;
		}

		// During a slide, slideX grows by 16 each frame, reaching 176 after 12 frames, while the
		// previous canvas is drawn clipped to the part right of slideX; after that previousCanvas
		// points at this, and later frames pin slideX at 176.
		if (previousCanvas != this) {
			clipX = -1;
			if (slideX < 176) {
				slideX += 16;
				if (previousCanvas != null) {
					previousCanvas.clipX = slideX < 0 ? 0 : slideX;
					previousCanvas.drawItems(graphics);
				}
			} else {
				previousCanvas = this;
			}
		} else {
			slideX = 176;
		}

		// At slideX 0, the first slide frame, nothing of this canvas is visible.
		if (slideX > 0) {
			this.drawItems(graphics);
		}

		graphics.setClip(0, 0, 176, 220);
		if (slideX < 176) {
			// The 15-pixel shadow strip starts at slideX−7, straddling the sliding edge.
			graphics.drawImage(ResourceStore.getImage(Constants.SHADOW_IMAGE), slideX - 7, 0, 20);
		}

		// The header and background are drawn after the items, on top of them.
		graphics.drawImage(ResourceStore.getImage(24), 0, 28, 20);
		graphics.drawImage(background, 0, 0, 20);
	}

	private void drawItems(Graphics graphics) {
		// Vertical position of the page label, which is anchored at its bottom right.
		int labelY = 28 + lineHeight + 18;
		// With clipX −1 this canvas is clipped to columns 0..slideX; with clipX set, as for the
		// previous canvas during a slide, to clipX..176.
		graphics.setClip(clipX >= 0 ? clipX : 0, 0, clipX >= 0 ? 176 - clipX : slideX, 220);
		int y = 28 + (lineHeight + 2);
		if (titleText != null) {
			graphics.drawImage(titleText, 171 - titleText.getWidth(), 28 + itemOffsetY, 20);
		}

		// There is no scroll offset: y grows straight down from just under the header, item by
		// item.
		for (int index = 0; index < items.size(); ++index) {
			Object[] item = (Object[]) items.elementAt(index);
			int type = ((Integer) item[1]).intValue();

			if (type == 0) {
				Image label = (Image) item[0];
				graphics.drawImage(ResourceStore.getImage(Constants.LABEL_IMAGE), 2, y, 20);
				if (label != null) {
					graphics.drawImage(label, 7, y + itemOffsetY, 20);
				}
				y += 24;
			} else if (type == 1) {
				Image[] images = (Image[]) item[0];
				// Under the cursor, a type 1 item gets the selected background, an arrow shown 250
				// ms of every 500, and images[0]; otherwise it gets images[1].
				if (index != cursor) {
					graphics.drawImage(ResourceStore.getImage(Constants.ITEM_IMAGE), 2, y, 20);
					if (images != null) {
						graphics.drawImage(images[1], 7, y + itemOffsetY, 20);
					}

					y += 24;
				} else {
					graphics.drawImage(ResourceStore.getImage(Constants.SELECTED_IMAGE), 2, y, 20);
					if (elapsedTime % 500 < 250) {
						graphics.drawImage(ResourceStore.getImage(19), 155, y + 4, 20);
					}

					if (images != null) {
						graphics.drawImage(images[0], 7, y + itemOffsetY, 20);
					}

					y += 24;
				}
			} else if (type == 2) {
				int[][] rows = (int[][]) item[0];
				graphics.drawImage(ResourceStore.getImage(Constants.SELECTED_IMAGE), 2, y, 20);
				if (elapsedTime % 500 < 250) {
					graphics.drawImage(ResourceStore.getImage(19), 155, y + 4, 20);
				}

				// In edit mode the text before the cursor is drawn, then the blinking cursor bar,
				// then the rest; the first element of a layout is used as its width, and the bar
				// is hidden while a multi-tap character is pending.
				if (state == 3) {
					graphics.setClip(clipX >= 0 ? clipX : 0, 0, clipX >= 0 ? 176 - clipX : slideX, 220);
					int x = 7;
					if (rows[0] != null) {
						font.drawRow(graphics, rows[0], x, y + itemOffsetY);
						x += rows[0][0];
					} else {
						x += font.spacing;
					}

					if (elapsedTime % 500 < 250 && lastKey < 0) {
						graphics.drawImage(cursorImage, x, y + itemOffsetY, 20);
					}

					x += cursorWidth;
					if (rows[1] != null) {
						font.drawRow(graphics, rows[1], x,
								y + itemOffsetY);
					}
				} else if (rows != null) {
					font.drawRow(graphics, rows[0], 7, y + itemOffsetY);
				}

				y += 24;
			} else if (type == 3 || type == 4) {
				// Type 4 draws the whole footer box through drawFooter whatever y is, then places
				// rows on it; type 3 draws its own top, a line image per pixel row behind each
				// row, and a bottom.
				if (type == 3) {
					graphics.drawImage(ResourceStore.getImage(Constants.BOX_TOP_IMAGE), 2, y, 20);
				} else {
					drawFooter(graphics);
				}

				y += 18;
				Object[] rowDefs = (Object[]) item[2];
				Object[] rowImages = (Object[]) item[0];

				for (int row = 0; row < rowDefs.length; ++row) {
					// Rows that buildItem could not render are null and take no space.
					if (rowImages[row] != null) {
						Object[] rowDef = (Object[]) rowDefs[row];
						int align = ((Integer) rowDef[1]).intValue();
						int kind = ((Integer) rowDef[0]).intValue();
						Image lineImage = ResourceStore.getImage(Constants.BOX_LINE_IMAGE);
						// Kind 3 draws a left text at x 7 and a right text ending at x 171 on one
						// main-font row.
						if (kind == 3) {
							Image[] pair = (Image[]) rowImages[row];
							if (type == 3) {
								for (int offset = font.rowHeight; offset-- > 0;) {
									graphics.drawImage(lineImage, 2, y + offset, 20);
								}
							}

							graphics.drawImage(pair[0], 7, y, 20);
							graphics.drawImage(pair[1],
									171 - pair[1].getWidth(), y, 20);
							y += font.rowHeight;
						} else if (kind != 4 && kind != 5) {
							if (kind == 2) {
								++y;
							}

							Image image = (Image) rowImages[row];
							int x = 7;
							// Alignment 1 centers on 176 pixels, 2 right-aligns to x 171, and any
							// other value starts at x 7.
							if (align == 1) {
								x = (176 - image.getWidth()) / 2;
							} else if (align == 2) {
								x = 171 - image.getWidth();
							}

							// Kind 2 has one pixel above it and uses the image height; kind 0 uses
							// the main font's row height, kind 1 the small font's.
							int height = kind == 2 ? image.getHeight()
									: (kind == 0 ? font : smallFont).rowHeight;
							if (type == 3) {
								for (int offset = height; offset-- > 0;) {
									graphics.drawImage(lineImage, 2, y + offset, 20);
								}

								if (kind == 2) {
									graphics.drawImage(lineImage, 2, y - 1, 20);
								}
							}

							graphics.drawImage(image, x, y, 20);
							y += height;
						} else {
							Image[] parts = (Image[]) rowImages[row];
							if (type == 3) {
								for (int offset = smallFont.rowHeight; offset-- > 0;) {
									graphics.drawImage(lineImage, 2, y + offset, 20);
								}
							}

							int x = 7;
							if (parts[0] != null) {
								// A left part narrower than 12 is right-aligned to x 19 and its
								// column is 12 wide; a wider one pushes the rest right by its own
								// width.
								if (parts[0].getWidth() < 12) {
									graphics.drawImage(parts[0], 19
											- parts[0].getWidth(), y, 20);
									x += 12;
								} else {
									graphics.drawImage(parts[0], 7, y, 20);
									x += parts[0].getWidth();
								}
							}

							graphics.drawImage(parts[1], x, y, 20);
							x += parts[1].getWidth();
							if (parts[3] != null) {
								graphics.drawImage(parts[3], x, y, 20);
							}

							graphics.drawImage(parts[2], 171 - parts[2].getWidth(),
									y, 20);
							y += smallFont.rowHeight;
						}
					}
				}

				if (type == 3) {
					graphics.drawImage(ResourceStore.getImage(Constants.BOX_BOTTOM_IMAGE), 2, y, 20);
				}

				// The bottom image is 18 pixels tall, so this leaves a 2-pixel gap before the next
				// item.
				y += 20;
			}
		}

		if (pageLabel != null) {
			graphics.drawImage(pageLabel, 168, labelY, 40);
		}
	}

	public final void setPage(int page, int pageCount) {
		// For page 2 of 5 this renders "2/5".
		pageLabel = smallFont.renderText(page + "/" + pageCount, false)[0];
	}

	/**
	 * Restarts navigation; a pendingSelect of −1 leaves the cursor where it is.
	 */
	public final void reset() {
		this.selection = -1;
		this.frameTick = 0;
		this.elapsedTime = 0;
		this.state = 1;
		if (this.pendingSelect >= 0) {
			this.cursor = this.pendingSelect;
			this.pendingSelect = -1;
		}

	}

	private static Object[] makeTextRow(String text) {
		Object[] item;
		(item = new Object[3])[0] = font.renderText(text, true);
		item[1] = new Integer(1);
		item[2] = text;
		return item;
	}

	private static Object[] makeLabelRow(String text) {
		Object[] item = new Object[3];
		Image[] images;
		if ((images = font.renderText(text, true)) != null) {
			// Type 0 keeps only element 1, or null when renderText returns null.
			item[0] = images[1];
		}

		item[1] = new Integer(0);
		item[2] = text;
		return item;
	}

	private static Object[] createPairItem(String text) {
		Object[] item;
		(item = new Object[3])[0] = new int[][] {
				font.layout(text.substring(0, text.length())),
				font.layout(text.substring(text.length(), text.length())) };
		item[1] = new Integer(2);
		item[2] = text;
		return item;
	}

	/**
	 * data is an array of row definitions made by item(); each row becomes images at the same
	 * index of item[0], and data stays in item[2] for the kinds and alignments that drawItems
	 * reads.
	 */
	private static Object[] buildItem(Object data, int type) {
		Object[] item = new Object[3];
		Object[] rows = (Object[]) data;
		Object[] rowImages = new Object[rows.length];

		for (int index = 0; index < rows.length; ++index) {
			Object[] row = (Object[]) rows[index];
			int kind = ((Integer) row[0]).intValue();
			Object image;
			if (kind == 0) {
				Image[] rendered;
				if ((rendered = font.renderText((String) row[2], true)) == null) {
					// A main-font row that renders to null leaves a null slot, which drawItems
					// skips.
					continue;
				}

				image = rendered[1];
			} else if (kind == 1) {
				Image[] rendered = smallFont.renderText((String) row[2], true);
				image = rendered[0];
			} else if (kind == 2) {
				image = (Image) row[2];
			} else if (kind == 3) {
				Image[] pair = new Image[2];
				String[] texts = (String[]) row[2];
				Image[] rendered;
				if ((rendered = font.renderText(texts[0], true)) != null) {
					pair[0] = rendered[1];
				}

				if ((rendered = font.renderText(texts[1], true)) != null) {
					pair[1] = rendered[1];
				}

				image = pair;
			} else if (kind == 4) {
				Image[] parts = new Image[4];
				String[] texts = (String[]) row[2];
				parts[0] = smallFont.renderTextColor(texts[0], 16776960);
				parts[1] = smallFont.renderTextColor(texts[1], 16776960);
				parts[2] = smallFont.renderTextColor(texts[2], 16776960);
				if (parts[0] != null) {
					// space is what remains of 164 pixels after the right part, the middle part
					// and a left column of at least 12; widths 30, 50 and 10 leave 164−30−50−12 =
					// 72, or 24 dots 3 pixels wide. A zero or negative count gives an empty
					// string.
					int space = 164 - parts[2].getWidth() - parts[1].getWidth();
					if (parts[0] != null) {
						if (parts[0].getWidth() > 12) {
							space -= parts[0].getWidth();
						} else {
							space -= 12;
						}
					}

					// 用点填充中间的空隙
					int dotWidth = smallFont.stringWidth(".");
					String dots = "";
					int count = space / dotWidth;

					while (count-- > 0) {
						dots = dots + ".";
					}

					parts[3] = smallFont.renderTextColor(dots, 16776960);
				}

				image = parts;
			} else if (kind == 5) {
				Image[] parts = new Image[4];
				String[] texts = (String[]) row[2];
				Image[] rendered;
				if ((rendered = smallFont.renderText(texts[0], false)) != null) {
					parts[0] = rendered[0];
				}

				if ((rendered = smallFont.renderText(texts[1], false)) != null) {
					parts[1] = rendered[0];
				}

				if ((rendered = smallFont.renderText(texts[2], false)) != null) {
					parts[2] = rendered[0];
				}

				if (parts[0] != null) {
					// Same dot fill as kind 4, but with the small font's default rendering instead
					// of a fixed color.
					int space = 164 - parts[2].getWidth() - parts[1].getWidth();
					if (parts[0] != null) {
						if (parts[0].getWidth() > 12) {
							space -= parts[0].getWidth();
						} else {
							space -= 12;
						}
					}

					// 用点填充中间的空隙
					int dotWidth = smallFont.stringWidth(".");
					String dots = "";
					int count = space / dotWidth;

					while (count-- > 0) {
						dots = dots + ".";
					}

					if ((rendered = smallFont.renderText(dots, false)) != null) {
						parts[3] = rendered[0];
					}
				}

				image = parts;
			} else {
				continue;
			}

			rowImages[index] = image;
		}

		item[0] = rowImages;
		item[1] = new Integer(type);
		item[2] = data;
		return item;
	}

	public final void addItem(int type, Object data) {
		if (type == 1) {
			items.addElement(makeTextRow((String) data));
		} else if (type == 0) {
			items.addElement(makeLabelRow((String) data));
		} else if (type == 2) {
			items.addElement(createPairItem((String) data));
		} else if (type == 3 || type == 4) {
			items.addElement(buildItem(data, type));
		}

		// Adding any item resets the shared clock, returns to navigation and clears the cursor, so
		// nothing is selected until Up or Down is pressed.
		this.frameTick = 0;
		this.elapsedTime = 0;
		this.state = 1;
		this.cursor = -1;
	}

	private void moveSelection() {
		switch (GameCanvas.keyAction) {
			case 1://上
				if (GameCanvas.keyDown) {
					int index = this.cursor;
					// Up skips types 0, 3 and 4, which cannot be selected, and wraps to the last
					// selectable item. From cursor −1 the first loop finds nothing and the wrap
					// applies. If no item is selectable, the selection is unchanged.
					while (--index >= 0) {
						int type = ((Integer) ((Object[]) items.elementAt(index))[1]).intValue();
						if (type != 0 && type != 3 && type != 4) {
							this.cursor = index;
							this.frameTick = 0;
							this.elapsedTime = 0;
							return;
						}
					}

					index = items.size();
					while (--index >= 0) {
						int type = ((Integer) ((Object[]) items.elementAt(index))[1]).intValue();
						if (type != 0 && type != 3 && type != 4) {
							this.cursor = index;
							this.frameTick = 0;
							this.elapsedTime = 0;
							return;
						}
					}
				}
				break;
			case 6://下
				if (GameCanvas.keyDown) {
					int index = this.cursor;
					while (++index < items.size()) {
						int type = ((Integer) ((Object[]) items.elementAt(index))[1]).intValue();
						if (type != 0 && type != 3 && type != 4) {
							this.cursor = index;
							this.frameTick = 0;
							this.elapsedTime = 0;
							return;
						}
					}

					index = -1;
					while (++index < items.size()) {
						int type = ((Integer) ((Object[]) items.elementAt(index))[1]).intValue();
						if (type != 0 && type != 3 && type != 4) {
							this.cursor = index;
							this.frameTick = 0;
							this.elapsedTime = 0;
							return;
						}
					}
				}
				break;
			case 8://中心按键
				// Select does nothing while cursor is −1, which is where addItem leaves it.
				if (GameCanvas.keyDown && this.cursor >= 0) {
					this.frameTick = this.elapsedTime = 0;
					this.selection = this.cursor;
					this.state = 4;
				}
				break;
		}
	}

	/**
	 * Replaces an item in place and, unlike addItem, keeps the cursor and state; an unknown type
	 * changes nothing but the clock.
	 */
	public final void setItem(int index, int type, Object data) {
		if (type == 1) {
			items.setElementAt(makeTextRow((String) data), index);
		} else if (type == 0) {
			items.setElementAt(makeLabelRow((String) data), index);
		} else if (type == 2) {
			items.setElementAt(createPairItem((String) data), index);
		} else if (type == 3 || type == 4) {
			items.setElementAt(buildItem(data, type), index);
		}

		this.frameTick = 0;
		this.elapsedTime = 0;
	}

	/**
	 * Row definition for buildItem: kind, alignment and data, which is a String for kinds 0 and 1,
	 * an Image for 2 and a String[] for 3 to 5.
	 */
	public static Object[] item(int kind, int align, Object data) {
		return new Object[] { new Integer(kind), new Integer(align), data };
	}

	public final void setEditing(boolean clearOnKey) {
		// Puts the cursor after the last character of the item under the cursor, whose data must
		// be a String; with clearOnKey true the first key press empties the text.
		Object[] item = (Object[]) items.elementAt(cursor);
		cursorPos = ((String) item[2]).length();
		lastKey = -1;
		String text = (String) item[2];
		item[0] = new int[][] {
				font.layout(text.substring(0, cursorPos)),
				font.layout(text.substring(cursorPos, text.length())) };
		state = 3;
		editing = clearOnKey;
	}

	public final String getText(int index) {
		// item[2] is the current text for types 0 to 2.
		return (String) ((Object[]) items.elementAt(index))[2];
	}

	public final void setTitle(String text) {
		titleText = font.renderText(text, false)[0];
	}

	private static void initGlowAlpha() {
		int index = 20;

		while (index-- > 0) {
			// Bell curve of 20 alphas: index 10 gives 255, indexes 5 and 15 give 127, and index 0
			// gives 0.
			glowAlpha[index] = (int) (((float) Math.cos((index - 10) * 0.3141592653589793) + 1.0F) / 2.0F * 255.0F);
		}

	}

	public static void updateProgress(Graphics graphics, float progress) {
		// edge runs from 2 at progress 0 to 198 at progress 1, and is 100 at 0.5.
		int edge = (int) (176.0F * (progress * 1.1136364F - 0.056818184F) + 10.0F + 2.0F);

		for (int row = 13; row-- > 0;) {
			int rowStart = row * 176;
			for (int col = 176; col-- > 0;) {
				// fade counts back from the edge and shifts by half a pixel per row, giving a
				// slanted band 20 pixels wide whose alpha is capped by glowAlpha; on row 0 with
				// edge 100, columns 81..100 are lit, brightest at 90.
				int fade = edge - col - (row >> 1);
				if (fade >= 0 && fade < 20) {
					int alpha = glowSource[rowStart + col] >> 24 & 0xff;
					if (alpha > glowAlpha[fade]) {
						alpha = glowAlpha[fade];
					}

					glowBuffer[rowStart + col] = alpha << 24 | glowSource[rowStart + col] & 0xffffff;
				} else {
					glowBuffer[rowStart + col] = 0;
				}
			}
		}

		// Only the 13-pixel strip at y 19 is redrawn, so the old band is covered before the new
		// one is blended in.
		graphics.setClip(0, 19, 176, 13);
		graphics.drawImage(background, 0, 0, 20);
		graphics.drawRGB(glowBuffer, 0, 176, 0, 19, 176, 13, true);
		graphics.setClip(0, 0, 176, 220);
	}

	public static void drawProgress(Graphics graphics, float progress, boolean showBox) {
		// Clearing the slide pair makes the next menu that is drawn slide in over nothing.
		previousCanvas = null;
		activeCanvas = null;
		graphics.drawImage(background, 0, 0, 20);
		updateProgress(graphics, progress);
		if (showBox) {
			graphics.drawImage(ResourceStore.getImage(Constants.BOX_TOP_IMAGE), 2, 32, 20);
			Image lineImage = ResourceStore.getImage(Constants.BOX_LINE_IMAGE);

			// 150 line rows from y 50 to 199 join the top image at 32 and the bottom at 200; the
			// title is centered in the 188 pixels from y 32 down.
			for (int offset = 150; offset-- > 0;) {
				graphics.drawImage(lineImage, 2, 50 + offset, 20);
			}

			graphics.drawImage(titleImage, (176 - titleImage.getWidth()) / 2,
					32 + (188 - titleImage.getHeight()) / 2, 20);
			graphics.drawImage(ResourceStore.getImage(Constants.BOX_BOTTOM_IMAGE), 2, 200, 20);
		}

	}

	private static void drawFooter(Graphics graphics) {
		int top = 28 + lineHeight + 2;
		graphics.drawImage(ResourceStore.getImage(Constants.BOX_TOP_IMAGE), 2, top, 20);
		// The line rows start under the 18-pixel top and end at top + 18 + height = 200, where the
		// bottom image goes.
		int height = 220 - top - 2 - 36;
		Image lineImage = ResourceStore.getImage(Constants.BOX_LINE_IMAGE);

		for (int offset = height; offset-- > 0;) {
			graphics.drawImage(lineImage, 2, top + 18 + offset, 20);
		}

		graphics.drawImage(ResourceStore.getImage(Constants.BOX_BOTTOM_IMAGE), 2, 200, 20);
	}

	public final void drawFull(Graphics graphics) {
		// Handles states the same way draw does, but always draws in place, with no slide or
		// shadow.
		switch (this.state) {
			case 1:
				// Static redraw with no slide. elapsedTime is not advanced here, so blinking and
				// key timeouts progress only through draw.
				slideX = 176;
				clipX = -1;
				drawItems(graphics);
				graphics.drawImage(ResourceStore.getImage(24), 0, 28, 20);
				graphics.drawImage(background, 0, 0, 20);
				moveSelection();
				break;
			case 2:
				finish();
				break;
			case 3:
				slideX = 176;
				clipX = -1;
				drawItems(graphics);
				graphics.drawImage(ResourceStore.getImage(24), 0, 28, 20);
				graphics.drawImage(background, 0, 0, 20);
				handleEdit();
				break;
			case 4:
				return;
		}

		if (backEnabled) {
			graphics.drawImage(ResourceStore.getImage(20), 176, 220, 40);
		}

		++frameTick;
	}
}

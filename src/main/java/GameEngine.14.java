import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine {

	// Entry point and shared app state.
	public static BPGameMIDlet midlet;
	public static final Random random = new Random();
	/**
	 * This works out to 416 pixels, which is 425984 in fixed point.
	 */
	public static int screenHeight = 832 / 2;

	// World / camera dimensions (fixed-point, 10 fractional bits).
	public static int fieldWidth = screenWidth << 10;
	public static int heightFixed = screenHeight << 10;
	/**
	 * This is computed once at class load from the initial fieldWidth and is final, so later
	 * changes to fieldWidth do not move it.
	 */
	public static final int cullLeft = -2 * fieldWidth / 3;

	public static int actionCounter = 0;
	public static int level = 0;
	public static int barUsed = 0;
	public static boolean busy = false;

	public static short[] bgParams;
	public static int cursorX;

	// Resources and entities.
	public static SpriteAnimation[] animations;
	public static int lastState = -1;
	public static int state;
	public static int actionStep;
	public static int camX2;
	public static int camY2;
	public static int entityCount;
	public static byte[] entityType;
	public static boolean[] entityActive;
	public static boolean[] entryFlag;
	public static byte[] animState;
	public static byte[] abilityKinds;
	public static int[] posX;
	public static int[] posY;
	public static int[] velX;
	public static int[] velY;
	public static short[] hitPoints;
	public static byte[] aiMode;
	public static byte[] entityFrameA;
	public static byte[] colBuffer;
	public static short[] attackTimer;
	public static int[] entryGroup;
	public static byte[][] frameLimitTable;
	public static byte[][] unitPathStep;
	public static int[] kindMaxHealth;
	public static int[] kindAccel;
	public static int[] kindJitter;
	public static int[] boxTop;
	public static short jumpSpeed = 100;
	public static byte[][] iconRows;
	public static int attackCount = 0;

	// Called when an entity's current animation has ended; returns true when the entity was handled.
	private static boolean finishAnimation(int kind) {
		boolean result = false;
		boolean handled;
		if (entityType[kind] == 0) {
			if (animState[kind] == 33 || animState[kind] == 47) {
				animState[kind] = 29;
				// The multiply comes before the divide to keep precision. For example, jumpSpeed
				// 100 with kindAccel 250 gives 100 * 250 / 100 = 250.
				velX[kind] = jumpSpeed * kindAccel[entityType[kind]] / 100;
				velY[kind] = kindJitter[entityType[kind]];
				handled = true;
			} else if (animState[kind] == 32 || animState[kind] == 46) {
				animState[kind] = 28;
				velX[kind] = -jumpSpeed * kindAccel[entityType[kind]] / 100;
				velY[kind] = kindJitter[entityType[kind]];
				handled = true;
			} else if (animState[kind] == 26 || animState[kind] == 27) {
				// This keeps only the low bit, so 26 becomes 0 and 27 becomes 1. The even/odd
				// pairing of states is the same one drawRoute uses to choose its sign.
				animState[kind] = (animState[kind] & 1) == 0 ? (byte) 0 : (byte) 1;
				handled = true;
			} else if (animState[kind] == 5) {
				animState[kind] = 7;
				selectAction(28);
				onPlayerHit();
				handled = true;
			} else if (animState[kind] == 4) {
				animState[kind] = 6;
				selectAction(28);
				onPlayerHit();
				handled = true;
			} else if (animState[kind] == 13) {
				colBuffer[kind] = 0;
				if (entityFrameA[kind] == frameLimitTable[entityType[kind]][abilityKinds[kind]]) {
					damageNearby(kind);
					if (unitPathStep[entityType[kind]][abilityKinds[kind]] != -1) {
						setEntryFrame(kind, animState[kind]);
					} else {
						animState[kind] = 1;
						// The sign of the vertical velocity picks the airborne state. At zero the
						// entity stays in state 1.
						if (velY[kind] > 0) {
							animState[kind] = 29;
						} else if (velY[kind] < 0) {
							animState[kind] = 31;
						}

						aiMode[kind] = -1;
					}
				} else if (aiMode[kind] >= 1 && aiMode[kind] <= 4 && !entryFlag[kind]
						&& iconRows[abilityKinds[kind]][aiMode[kind]] != -1) {
					stepEntity(kind, true);
					// stepEntity may change the state. The queued attack is chained only if the
					// entity came back to state 1 and aiMode was not cleared.
					if (animState[kind] == 1 && aiMode[kind] >= 0) {
						setAnimation(kind, (byte) 13, iconRows[abilityKinds[kind]][aiMode[kind]]);
						aiMode[kind] = -1;
						actionCounter = 0;
					}
				} else {
					entryFlag[kind] = false;
					animState[kind] = 1;
					if (velY[kind] > 0) {
						animState[kind] = 29;
					} else if (velY[kind] < 0) {
						animState[kind] = 31;
					}

					aiMode[kind] = -1;
				}

				handled = true;
			} else if (animState[kind] == 12) {
				colBuffer[kind] = 0;
				if (entityFrameA[kind] == frameLimitTable[entityType[kind]][abilityKinds[kind]]) {
					damageNearby(kind);
					if (unitPathStep[entityType[kind]][abilityKinds[kind]] != -1) {
						setEntryFrame(kind, animState[kind]);
					} else {
						animState[kind] = 0;
						if (velY[kind] > 0) {
							animState[kind] = 28;
						} else if (velY[kind] < 0) {
							animState[kind] = 30;
						}

						aiMode[kind] = -1;
					}
				} else if (aiMode[kind] >= 1 && aiMode[kind] <= 4 && !entryFlag[kind]
						&& iconRows[abilityKinds[kind]][aiMode[kind]] != -1) {
					stepEntity(kind, true);
					if ((animState[kind] == 0) && (aiMode[kind] >= 0)) {
						animState[kind] = 12;
						setAnimation(kind, (byte) 12, iconRows[abilityKinds[kind]][aiMode[kind]]);
						aiMode[kind] = -1;
						actionCounter = 0;
					}
				} else {
					entryFlag[kind] = false;
					animState[kind] = 0;
					if (velY[kind] > 0) {
						animState[kind] = 28;
					} else if (velY[kind] < 0) {
						animState[kind] = 30;
					}

					aiMode[kind] = -1;
				}

				handled = true;
			} else {
				return result;
			}
		} else if (entityType[kind] == 8) {
			if (animState[kind] == 5) {
				animState[kind] = 1;
				// The entity is parked 20 field widths off to the left and below, outside the
				// drawn area.
				posX[kind] = -20 * fieldWidth;
				posY[kind] = -20 * heightFixed;
			} else if (animState[kind] == 4) {
				animState[kind] = 0;
				posX[kind] = -20 * fieldWidth;
				posY[kind] = -20 * heightFixed;
			} else {
				return result;
			}

			handled = true;
		} else if (entityType[kind] == 5) {
			if (animState[kind] == 8) {
				animState[kind] = 28;
			} else if (animState[kind] == 9) {
				animState[kind] = 29;
			} else if (animState[kind] == 13) {
				result = true;
				colBuffer[kind] = 0;
				attackTimer[kind] = 5;
				// When hit points are used up, this returns before the damage-frame check, so
				// damageNearby is never called on this path.
				if (hitPoints[kind] <= 0) {
					setEntryFrame(kind, (byte) 1);
					attackTimer[kind] = 50;
					aiMode[kind] = -1;
					return result;
				}

				if (entityFrameA[kind] == frameLimitTable[entityType[kind]][abilityKinds[kind]]) {
					damageNearby(kind);
					if (unitPathStep[entityType[kind]][abilityKinds[kind]] == -1) {
						animState[kind] = 1;
						aiMode[kind] = -1;
						return result;
					}

					setEntryFrame(kind, animState[kind]);
					return result;
				}

				entryFlag[kind] = false;
				animState[kind] = 3;
				aiMode[kind] = -1;
				return result;
			} else if (animState[kind] == 12) {
				result = true;
				colBuffer[kind] = 0;
				attackTimer[kind] = 5;
				if (hitPoints[kind] <= 0) {
					setEntryFrame(kind, (byte) 0);
					attackTimer[kind] = 50;
					aiMode[kind] = -1;
					return result;
				}

				if (entityFrameA[kind] == frameLimitTable[entityType[kind]][abilityKinds[kind]]) {
					damageNearby(kind);
					if (unitPathStep[entityType[kind]][abilityKinds[kind]] == -1) {
						animState[kind] = 0;
						aiMode[kind] = -1;
						return result;
					}

					setEntryFrame(kind, animState[kind]);
					return result;
				}

				entryFlag[kind] = false;
				animState[kind] = 2;
				aiMode[kind] = -1;
				return result;
			} else if (animState[kind] == 4) {
				entityActive[kind] = false;
				velX[kind] = 0;
				velY[kind] = 0;
				setAnimation(kind, (byte) 12, (byte) 2);
				aiMode[kind] = -1;
				attackTimer[kind] = 50;
			} else if (animState[kind] == 5) {
				entityActive[kind] = false;
				velX[kind] = 0;
				velY[kind] = 0;
				setAnimation(kind, (byte) 13, (byte) 3);
				aiMode[kind] = -1;
				attackTimer[kind] = 50;
			} else {
				// The && binds tighter than ||, so this returns unless the state is 0 or 1 and hit
				// points are at or below zero.
				if (animState[kind] != 0 && animState[kind] != 1 || hitPoints[kind] > 0) {
					return result;
				}

				if (attackTimer[kind] > 0) {
					setEntryFrame(kind, animState[kind]);
				} else {
					animState[kind] = 6;
				}

				velX[kind] = 0;
				velY[kind] = 0;
			}

			handled = true;
		} else if (entityType[kind] == 3) {
			if (animState[kind] == 15) {
				if (attackTimer[kind] > 0) {
					setEntryFrame(kind, (byte) 15);
				} else {
					animState[kind] = 1;
				}

				result = true;
			} else if (animState[kind] == 14) {
				if (attackTimer[kind] > 0) {
					setEntryFrame(kind, (byte) 14);
				} else {
					animState[kind] = 0;
				}

				result = true;
			}

			if (cursorX == 8) {
				// The last entity of type 10 is the target.
				int target = 0;
				for (int j = 0; j < entityCount; j++) {
					if (entityType[j] == 10) {
						target = j;
					}
				}

				if (hitPoints[target] > 1 && lastState == 0) {
					if (animState[kind] == 5) {
						attackTimer[kind] = 20;
						setEntryFrame(kind, (byte) 7);
						return true;
					}

					if (animState[kind] == 4) {
						attackTimer[kind] = 20;
						setEntryFrame(kind, (byte) 6);
						return true;
					}

					if (animState[kind] == 7) {
						if (attackTimer[kind] == 0) {
							// The Manhattan distance is divided by 20480, which is 20 pixels in
							// 10-bit fixed point, so one particle goes every 20 pixels, capped at
							// 60. A distance under 20 pixels gives steps 0, the loop never runs,
							// and the division below is never reached.
							int steps = (Math.abs(posX[kind] - posX[target]) + Math.abs(posY[kind] - posY[target])) / 20480;
							for (int s = 0; s < Math.min(60, steps); s++) {
								// The y end point is raised by the target kind's boxTop, so the
								// trail ends at the top of its box rather than at its position.
								spawnParticle((byte) 15, posX[kind] + s * (posX[target] - posX[kind]) / steps,
										posY[kind] + s * (posY[target] + boxTop[entityType[target]] - posY[kind]) / steps, 6);
							}

							setAnimation(kind, (byte) 13, (byte) 3);
							setAnimation(target, (animState[target] & 1) == 0 ? (byte) 12 : (byte) 13,
									(animState[target] & 1) == 0 ? (byte) 0 : (byte) 1);
							// The entity goes back to its kind's full health after firing at the
							// target.
							hitPoints[kind] = (short) kindMaxHealth[entityType[kind]];
						} else {
							setEntryFrame(kind, (byte) 7);
						}

						return true;
					}

					if (animState[kind] != 6) {
						return result;
					}

					if (attackTimer[kind] == 0) {
						int steps = (Math.abs(posX[kind] - posX[target]) + Math.abs(posY[kind] - posY[target])) / 20480;
						for (int s = 0; s < Math.min(60, steps); s++) {
							spawnParticle((byte) 15, posX[kind] + s * (posX[target] - posX[kind]) / steps,
									posY[kind] + s * (posY[target] + boxTop[entityType[target]] - posY[kind]) / steps, 6);
						}

						setAnimation(kind, (byte) 12, (byte) 2);
						setAnimation(target, (animState[target] & 1) == 0 ? (byte) 12 : (byte) 13,
								(animState[target] & 1) == 0 ? (byte) 0 : (byte) 1);
						hitPoints[kind] = (short) kindMaxHealth[entityType[kind]];
						return true;
					}

					setEntryFrame(kind, (byte) 6);
					return true;
				}
			}

			return result;
		} else if (entityType[kind] == 10) {
			if (animState[kind] == 15) {
				if (attackTimer[kind] > 0) {
					setEntryFrame(kind, (byte) 15);
				} else {
					animState[kind] = 1;
				}

				handled = true;
			} else if (animState[kind] == 14) {
				if (attackTimer[kind] > 0) {
					setEntryFrame(kind, (byte) 14);
				} else {
					animState[kind] = 0;
				}

				handled = true;
			} else {
				byte next;
				if (animState[kind] == 5) {
					attackTimer[kind] = 20;
					// Hit points are pinned to 1 in states 4, 5, 22 and 23 and to 0 in states 6,
					// 7, 24 and 25.
					hitPoints[kind] = 1;
					actionStep = 0;
					attackCount = 0;
					selectAction(35);
					next = 23;
				} else if (animState[kind] == 4) {
					attackTimer[kind] = 20;
					hitPoints[kind] = 1;
					actionStep = 0;
					attackCount = 0;
					selectAction(35);
					next = 22;
				} else if (animState[kind] == 23) {
					hitPoints[kind] = 1;
					next = 23;
				} else if (animState[kind] == 22) {
					hitPoints[kind] = 1;
					next = 22;
				} else if (animState[kind] == 25) {
					hitPoints[kind] = 0;
					next = 7;
				} else if (animState[kind] == 24) {
					hitPoints[kind] = 0;
					next = 6;
				} else if (animState[kind] == 7) {
					hitPoints[kind] = 0;
					next = 7;
				} else if (animState[kind] == 6) {
					hitPoints[kind] = 0;
					next = 6;
				} else {
					return result;
				}

				setEntryFrame(kind, next);
				handled = true;
			}
		} else if (cursorX == 1 && entityType[kind] == 1) {
			if (animState[kind] == 5) {
				animState[kind] = 7;
				selectAction(20);
			} else if (animState[kind] == 4) {
				animState[kind] = 6;
				selectAction(20);
			} else {
				return result;
			}

			handled = true;
		} else if (entityType[kind] == 7) {
			byte next;
			if (animState[kind] == 17) {
				next = 19;
			} else if (animState[kind] == 16) {
				next = 18;
			} else if (animState[kind] == 19) {
				next = 19;
			} else if (animState[kind] == 18) {
				next = 18;
			} else if (animState[kind] == 8 || animState[kind] == 10) {
				animState[kind] = 0;
				attackTimer[kind] = 0;
				// After states 8 to 11 the entity goes back to idle, with its timer cleared and
				// aiMode set to 3.
				aiMode[kind] = 3;
				return result;
			} else if (animState[kind] == 9 || animState[kind] == 11) {
				animState[kind] = 1;
				attackTimer[kind] = 0;
				aiMode[kind] = 3;
				return result;
			} else {
				return result;
			}

			setEntryFrame(kind, next);
			handled = true;
		} else if (entityType[kind] == 11) {
			byte next;
			if (animState[kind] == 22) {
				next = 22;
			} else if (animState[kind] == 2) {
				next = 24;
			} else if (animState[kind] == 24) {
				next = 24;
			} else if (animState[kind] == 14) {
				next = 14;
			} else if (animState[kind] == 16) {
				next = 18;
			} else if (animState[kind] == 18) {
				next = 18;
			} else if (animState[kind] == 0) {
				next = 0;
			} else {
				return result;
			}

			setEntryFrame(kind, next);
			handled = true;
		} else {
			return result;
		}

		return handled;
	}

	// Draws the three curved segments linking the entity's anchor points idx .. idx + 3.
	private static void drawRoute(int idx, Graphics g) {
		Image cloudTop = animations[entryGroup[entityType[idx]]].images[2];
		Image cloudSide = animations[entryGroup[entityType[idx]]].images[3];
		Image cloudBody = animations[entryGroup[entityType[idx]]].images[4];
		int sign = animState[idx] % 2 == 0 ? 1 : -1;

		int x1 = (posX[idx + 2] >> 10) - (camX2 >> 10);
		// Screen y is flipped (screenHeight minus world y), so world y grows upward. Positions are
		// shifted right by 10 to drop the fraction before the camera offset is subtracted.
		int y1 = screenHeight - (posY[idx + 2] >> 10) + (camY2 >> 10);
		int x2 = (posX[idx + 3] >> 10) - (camX2 >> 10);
		int y2 = screenHeight - (posY[idx + 3] >> 10) + (camY2 >> 10);
		// The angle and position math divides by segments, so each pair of anchor points must be
		// at least 10 pixels apart by Manhattan distance. Each loop draws segments + 1 images, one
		// every 10 pixels.
		int segments = (Math.abs(x2 - x1) + Math.abs(y2 - y1)) / 10;
		for (int s = segments; s >= 0; s--) {
			int angle = (180 * (segments - s)) / segments;
			g.drawImage(cloudTop, -10 + x2 + (sign * Math.abs(x2 - x1) * sinOf(angle)) / 10000,
					-10 + ((s * y2 + (segments - s) * y1) / segments), 0);
		}

		x1 = (posX[idx + 1] >> 10) - (camX2 >> 10);
		y1 = screenHeight - (posY[idx + 1] >> 10) + (camY2 >> 10);
		x2 = (posX[idx + 2] >> 10) - (camX2 >> 10);
		y2 = screenHeight - (posY[idx + 2] >> 10) + (camY2 >> 10);
		segments = (Math.abs(x2 - x1) + Math.abs(y2 - y1)) / 10;
		for (int s = segments; s >= 0; s--) {
			int angle = (180 * s) / segments;
			g.drawImage(s > 2 ? cloudTop : cloudBody,
					-10 + x1 + (sign * Math.abs(x2 - x1) * sinOf(angle)) / 10000,
					-10 + y2 - (Math.abs(y2 - y1) * cosOf(angle)) / 10000, 0);
		}

		x1 = (posX[idx] >> 10) - (camX2 >> 10);
		y1 = screenHeight - (posY[idx] >> 10) + (camY2 >> 10);
		x2 = (posX[idx + 1] >> 10) - (camX2 >> 10);
		y2 = screenHeight - (posY[idx + 1] >> 10) + (camY2 >> 10);
		segments = (Math.abs(x2 - x1) + Math.abs(y2 - y1)) / 10;
		for (int s = segments; s >= 0; s--) {
			// The angle runs from -180 to 180 across this segment, while the other two segments
			// use 0 to 180.
			int angle = -180 + (360 * s) / segments;
			g.drawImage(s < (segments - 2) ? cloudSide : cloudBody,
					-10 + ((x2 * s + (segments - s) * x1) / segments),
					-10 + y1 - (Math.abs(y2 - y1) * (10000 + sinOf(angle))) / 20000, 0);
		}
	}

	// Draws the units for the current state; returns false when this state has nothing to draw here.
	private static boolean paintUnits(Graphics g, boolean bottomLayer) {
		// Only state 31 or level 11 draws units here.
		if (state != 31 && level != 11) {
			return false;
		}

		if (bottomLayer) {
			for (int idx = 1; idx < entityCount; idx++) {
				if (entityType[idx] == 5) {
					if (posY[idx] > 0) {
						drawRoute(idx, g);
						// The anchor at idx + 3 is drawn before the entity itself, so the entity
						// ends up on top of it.
						drawEntity(idx + 3, g);
						if (animState[idx] == 0 || animState[idx] == 1) {
							drawEntity(idx, g);
						}
					}

					// Type 5 entities occupy four consecutive slots.
					idx += 3;
				}
			}
		} else {
			for (int idx = 1; idx < entityCount; idx++) {
				if (entityType[idx] == 5) {
					if (posY[idx] > 0 && (entityFrameA[idx] == 12 || entityFrameA[idx] == 14
							|| entityFrameA[idx] == 16 || entityFrameA[idx] == 29
							|| entityFrameA[idx] == 31 || entityFrameA[idx] == 33)) {
						drawSpriteFrame(animations[entryGroup[entityType[idx]]],
								entityFrameA[idx] - 1, colBuffer[idx],
								(posX[idx] >> 10) - (camX2 >> 10)
										- frameDeltaX(
												animations[entryGroup[entityType[idx]]],
												entityFrameA[idx], colBuffer[idx], 0),
								screenHeight - (posY[idx] >> 10) + (camY2 >> 10)
										- frameDeltaY(
												animations[entryGroup[entityType[idx]]],
												entityFrameA[idx], colBuffer[idx], 0),
								2, g);
					}

					idx += 3;
				}
			}

			// Slot 0 is drawn after the type 5 overlay frames and before the other units, so it
			// sits between them.
			drawEntity(0, g);
			for (int idx = 1; idx < entityCount; idx++) {
				if (entityType[idx] == 5) {
					// States 0 and 1 were already drawn in the bottom layer, so only the other
					// states are drawn here.
					if ((animState[idx] != 0) && (animState[idx] != 1)) {
						drawEntity(idx, g);
					}

					idx += 3;
				} else {
					drawEntity(idx, g);
				}
			}
		}

		return true;
	}

}

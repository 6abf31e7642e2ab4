/*
 * Moves a sprite back and forth along one axis inside its collision area, turning around when its
 * bounds reach an edge of that area. When the actor is marked ghost, the player is shifted by the
 * same speed each step and so rides along. Depending on trigger, the actor can park at the target
 * position while the player is out of range.
 */
package unnamed;

public class Mover {
	/**
	 * 0 moves along x; any other value moves along y.
	 */
	public int moveAxis;
	public int targetX;
	public int targetY;
	public int curX;
	public int curY;
	/**
	 * 1 moves toward larger coordinates and 0 toward smaller ones.
	 */
	public int direction;
	private int startDirection;
	public Sprite actor;
	/**
	 * Negative values pause on bounds overlap with the player, positive values are a horizontal
	 * distance threshold, and 0 means the actor always moves.
	 */
	public int trigger;
	private short[] playerBounds;
	private short[] actorBounds;
	/**
	 * Horizontal distance to the player, used only when trigger is positive.
	 */
	private int distance;
	public int speed;
	/**
	 * Distance from the target on the current leg.
	 */
	public int travelled;

	// Moves the actor back and forth inside its collision bounds, snapping it
	// to the target position while the player is away or not touching it.
	public void step() {
		if ((Rules.gameEngine.player == null) || (this.actor == null)) {
			return;
		}
		// Parking happens only while the player is not overlapping and the actor is on its
		// starting-direction leg at or past the target. Otherwise control falls through to the
		// movement below.
		if (this.trigger <= -1) {
			this.playerBounds = Rules.gameEngine.player.getBounds();
			this.actorBounds = this.actor.getBounds();
			if ((!DataUtil.intersects(this.playerBounds, this.actorBounds))
					&& (this.direction == this.startDirection)) {
				if (this.moveAxis == 0) {
					if (this.direction == 0) {
						if (this.curX <= this.targetX) {
							this.actor.setPos(this.targetX, this.targetY);
							return;
						}
					} else if (this.curX >= this.targetX) {
						this.actor.setPos(this.targetX, this.targetY);
						return;
					}
				} else if (this.direction == 0) {
					if (this.curY <= this.targetY) {
						this.actor.setPos(this.targetX, this.targetY);
						return;
					}
				} else if (this.curY >= this.targetY) {
					this.actor.setPos(this.targetX, this.targetY);
					return;
				}
			}
		} else if (this.trigger != 0) {
			this.distance = Math.abs(this.actor.getX()
					- Rules.gameEngine.player.getX());
			if ((this.distance > this.trigger)
					&& (this.direction == this.startDirection)) {
				if (this.moveAxis == 0) {
					if (this.direction == 0) {
						if (this.curX <= this.targetX) {
							this.actor.setPos(this.targetX, this.targetY);
							return;
						}
					} else if (this.curX >= this.targetX) {
						this.actor.setPos(this.targetX, this.targetY);
						return;
					}
				} else if (this.direction == 0) {
					if (this.curY <= this.targetY) {
						this.actor.setPos(this.targetX, this.targetY);
						return;
					}
				} else if (this.curY >= this.targetY) {
					this.actor.setPos(this.targetX, this.targetY);
					return;
				}
			}
		}
		// When an edge reaches the area limit, direction flips and the actor is clamped by keeping
		// its anchor-to-edge offset; with a right edge of 103, x of 88 and a limit of 100, x
		// becomes 85. curX and curY are not updated by the clamp.
		short[] collision = this.actor.getArea();
		short[] bounds = this.actor.getBounds();
		if (this.direction == 1) {
			if (this.moveAxis == 0) {
				if (bounds[2] < collision[2]) {
					this.curX += this.speed;
					this.travelled = (this.curX - this.targetX);
					// The player moves by the same speed before the actor does, so a rider keeps
					// its relative position.
					if ((Rules.gameEngine.player != null)
							&& (this.actor.ghost)) {
						Rules.gameEngine.player.setPos(
								Rules.gameEngine.player.getX()
										+ this.speed,
								Rules.gameEngine.player.getY());
					}
					this.actor.setPos(this.curX, this.curY);
				} else {
					this.direction = 0;
					int offset = bounds[2] - this.actor.getX();
					this.actor
							.setPos(collision[2] - offset, this.actor.getY());
				}
			} else if (bounds[3] < collision[3]) {
				this.curY += this.speed;
				this.travelled = (this.curY - this.targetY);
				if ((Rules.gameEngine.player != null)
						&& (this.actor.ghost)) {
					Rules.gameEngine.player.setPos(
							Rules.gameEngine.player.getX(),
							Rules.gameEngine.player.getY()
									+ this.speed);
				}
				this.actor.setPos(this.curX, this.curY);
			} else {
				this.direction = 0;
				int offset = bounds[3] - this.actor.getY();
				this.actor.setPos(this.actor.getX(), collision[3] - offset);
			}
		} else if (this.moveAxis == 0) {
			if (bounds[0] > collision[0]) {
				this.curX -= this.speed;
				this.travelled = (this.targetX - this.curX);
				if ((Rules.gameEngine.player != null)
						&& (this.actor.ghost)) {
					Rules.gameEngine.player.setPos(
							Rules.gameEngine.player.getX()
									- this.speed,
							Rules.gameEngine.player.getY());
				}
				this.actor.setPos(this.curX, this.curY);
			} else {
				this.direction = 1;
				int offset = this.actor.getX() - bounds[0];
				this.actor.setPos(collision[0] + offset, this.actor.getY());
			}
		} else if (bounds[1] > collision[1]) {
			this.curY -= this.speed;
			this.travelled = (this.curY - this.targetY);
			if ((Rules.gameEngine.player != null) && (this.actor.ghost)) {
				Rules.gameEngine.player.setPos(
						Rules.gameEngine.player.getX(),
						Rules.gameEngine.player.getY() - this.speed);
			}
			this.actor.setPos(this.curX, this.curY);
		} else {
			this.direction = 1;
			int offset = this.actor.getY() - bounds[1];
			this.actor.setPos(this.actor.getX(), collision[1] + offset);
		}
	}
}

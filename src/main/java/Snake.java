/*
 * Moves one unit along a polyline trail of points stored in xs/ys, lets the player extend that
 * trail with eight-way keys, and draws the unit. update() runs once per tick and switches on a
 * state byte: a spawn countdown (1), a one-tick blinking appearance (2), plain movement (3),
 * steered trail building (4) and a finishing run (5); in state 0 the unit neither updates nor
 * draws. tryMove() appends points in 7-unit steps and stops the trail where it meets one of the
 * battlefield's four lane circles, then smooths it with smoothBody(). step() turns the heading one
 * sector per call, slides the head along the first segment and drops points as they are passed.
 * Score, unit count and selection are written into GameCanvas.battlefield.
 */
import javax.microedition.lcdui.Graphics;

final class Snake
{
	/**
	 * Drawn head position; it lies between trail points 0 and 1 rather than on a point.
	 */
	int headX;
	int headY;
	/**
	 * Per-axis factors in step()'s motion arithmetic; every assignment in this class sets them to
	 * 1.
	 */
	private int gainX;
	private int gainY;
	int speed;
	/**
	 * Speed factor for step(); while it is 0 the unit still turns but does not advance.
	 */
	private int input;
	/**
	 * Travel accumulated along the current segment by step(); in state 1 accX doubles as the spawn
	 * countdown, so it is zeroed before state 2.
	 */
	private int accX;
	private int accY;

	/**
	 * Offset of the previous accepted move; together with dirty it decides whether tryMove()
	 * smooths the trail again.
	 */
	private int lastDx;
	private int lastDy;
	private boolean dirty;

	/**
	 * 0 means the next key move restarts the trail from the head, 1 means it extends from the last
	 * trail point.
	 */
	int phase;

	/**
	 * Set once a move is accepted; with tail set it stops further extension, and it hides the
	 * cursor in state 4.
	 */
	boolean moved;

	/**
	 * Set by each accepted move; when the head ends its only segment, step() snaps it to point 1
	 * once and clears this.
	 */
	boolean pending;

	byte state;

	byte index;

	/**
	 * Bit i (0 to 3) enables collision with battlefield.lanePoints[i] in hitTest().
	 */
	byte mask;

	/**
	 * Copied from the lane point last matched in hitTest(): its id, centre and edge point, used to
	 * route the trail into it.
	 */
	private int hitId;
	private int hitX;
	private int hitY;
	private int edgeX;

	private int edgeY;

	/**
	 * Index of the last free point before a hit, or capacity minus one while no hit was met;
	 * step() lowers it as points are dropped, and 0 starts the finish.
	 */
	int tail;

	/**
	 * Last point of the approach into a hit; in state 5 the run ends once this reaches 1 and the
	 * segment is passed.
	 */
	int turnPoint;

	private boolean enabled;

	int itemIdx;

	private int frameSet;

	int ownerId;

	// 666666 marks an unused trail slot
	int[] xs = new int[750*GameCanvas.layout[8]/100];

	/**
	 * Matches xs by index; point 0 starts the segment the head is on.
	 */
	int[] ys = new int[750*GameCanvas.layout[8]/100];

	/**
	 * Entry i describes the segment from point i to i+1, so these hold one slot fewer than the
	 * point arrays.
	 */
	private int[] segLengths = new int[750*GameCanvas.layout[8]/100-1];
	int[] segDirs = new int[750*GameCanvas.layout[8]/100-1];

	/**
	 * Index of the last trail point set by tryMove(); step() lowers it as points are dropped.
	 */
	int length;
	/**
	 * Drawing direction in sixteen 22.5-degree sectors, 0 to 15, compared with segDirs[0].
	 */
	int heading;
	/**
	 * When set, an expired spawn countdown stalls one tick per remaining retry (92 after reset)
	 * before the unit appears.
	 */
	boolean retryAllowed;
	boolean hasTarget;

	boolean ended;
	boolean paused;
	boolean inDanger;
	int mode;
	private int retries;

	Snake()
	{
		reset();
	}

	/**
	 * Called by the constructor and by step() when a finished unit is removed; restoring enabled
	 * to true here ends the state 5 blinking.
	 */
	final void reset()
	{
		headX = 0;
		headY = 0;
		gainX = 1;
		gainY = 1;
		// Scales by layout[8] as a percentage, e.g. layout[8] = 100 gives 12.
		speed = 12*GameCanvas.layout[8]/100;
		input = 0;
		accX = 0;
		accY = 0;
		lastDx = 0;
		lastDy = 0;
		dirty = true;
		hitId = 0;
		hitX = 0;
		hitY = 0;
		edgeX = 0;
		edgeY = 0;
		// Capacity minus one is the "no hit yet" value that tryMove() and step() test for.
		tail = 750*GameCanvas.layout[8]/100-1;
		turnPoint = 750*GameCanvas.layout[8]/100-1;
		state = 0;
		index = 0;
		mask = 0;
		for( int i = 750*GameCanvas.layout[8]/100-1; i >= 0; i-- )
		{
			xs[i] = 666666;
			ys[i] = 666666;
			// The segment arrays are one shorter, so index 0 of the point arrays has no matching
			// segment slot.
			if( i > 0 )
			{
				segLengths[i - 1] = 666666;
				segDirs[i - 1] = 0;
			}
		}
		length = 0;
		itemIdx = 0;
		frameSet = 1;
		phase = 0;
		moved = false;
		pending = false;
		ownerId = 0;
		retryAllowed = false;
		hasTarget = false;
		ended = false;		inDanger = false;
		paused = false;
		heading = 0;
		enabled = true;
		mode = 0;
		retries = 92;	}

	/**
	 * Sets speed and the input value that step() turns into its velocity scale.
	 */
	final void setTarget( int sp, int in )
	{
		speed = sp;
		input = in;
	}

	final void draw( Graphics g )
	{
		// step() toggles enabled every tick near the end of state 5, so the unit blinks there.
		if( !enabled )
			return;
		if( state == 0 )
			return;

		if( state == 2
		|| state == 1 )
		{

			// Visible for three ticks, hidden for three.
			if( GameCanvas.battlefield.tick/3 % 2 == 0 )
			{
				int cx = headX;
				int cy = headY;
				int sheet = itemIdx;
				int halfW = GameCanvas.sheets[sheet].widths[2]>>1;
				int edgeMargin = halfW + 1;
				// An icon sitting exactly on a field edge is pulled inward by half its width plus
				// one: with halfW 8 the margin is 9, so an x of left+5 becomes left+9.
				if( cx == GameCanvas.layout[4]+5 )
				{
					cx = GameCanvas.layout[4]+5 >= GameCanvas.layout[4]+edgeMargin ? GameCanvas.layout[4]+5
					: GameCanvas.layout[4]+edgeMargin;
				}
				else if( cx == GameCanvas.layout[4]+5+(GameCanvas.layout[2]-10) )
				{
					cx = GameCanvas.layout[4]+5+(GameCanvas.layout[2]-10)
						<= GameCanvas.layout[4]+GameCanvas.layout[2]-edgeMargin
					? GameCanvas.layout[4]+5+(GameCanvas.layout[2]-10)
					: GameCanvas.layout[4]+GameCanvas.layout[2]-edgeMargin;
				}
				if( cy == GameCanvas.layout[5]+5 )
				{
					cy = GameCanvas.layout[5]+5 >= GameCanvas.layout[5]+edgeMargin ? GameCanvas.layout[5]+5
					: GameCanvas.layout[5]+edgeMargin;
				}
				else if( cy == GameCanvas.layout[5]+5+(GameCanvas.layout[3]-10) )
				{
					cy = GameCanvas.layout[5]+5+(GameCanvas.layout[3]-10)
						<= GameCanvas.layout[5]+GameCanvas.layout[3]-edgeMargin
					? GameCanvas.layout[5]+5+(GameCanvas.layout[3]-10)
					: GameCanvas.layout[5]+GameCanvas.layout[3]-edgeMargin;
				}
				GameCanvas.sheets[sheet].draw( g, 2, cx, cy, 0 );
			}
		}
		else
		{
			// Other states draw the sprite turned to heading; state 5 uses altFrame when it is not
			// -1.
			Sprite spr = GameCanvas.sprites[index];
			int frameIdx = frameSet;
			GameCanvas.sheets[spr.sheetIndex].frame = frameIdx;
			GameCanvas.sprites[index].angle = heading;
			GameCanvas.sprites[index].setPos( headX, headY );
			GameCanvas.sprites[index].draw( g, state == 5 && GameCanvas.sprites[index].altFrame != -1 ? GameCanvas.sprites[index].altFrame : GameCanvas.sprites[index].sheetIndex );
			// Clearing this makes the next step() reset the sprite again.
			GameCanvas.sprites[index].initialized = false;
		}

		if( state == 4 && !moved )
		{
			GameCanvas.cursor.angle = 1;
			GameCanvas.cursor.setPos( headX, headY );
			GameCanvas.cursor.draw( g );
		}
	}

	/**
	 * Endpoints are ordered left to right (top to bottom when vertical) so each pair draws the
	 * same way; non-main segments are one plain line.
	 */
	static void drawSegment( Graphics g, int x1, int y1, int x2, int y2, int stripes, boolean isMain )
	{
		int temp;
		if( x1 > x2 )
		{
			temp = x2;
			x2 = x1;
			x1 = temp;
			temp = y2;
			y2 = y1;
			y1 = temp;
		}
		else if( x1 == x2
		&& y1 > y2 )
		{
			temp = y2;
			y2 = y1;
			y1 = temp;
		}
		if( !isMain )
		{
			g.drawLine( x1, y1, x2, y2 );
			return;
		}
		// stripes counts 22.5-degree sectors, e.g. stripes 5 gives 112 degrees.
		int deg = stripes * 225/10;
		int signX = 1;
		int signY = 1;
		if( deg <= 90 || (deg > 90 && deg <= 180) )
			signY = -1;
		if( deg <= 90 || deg > 270 )
			signX = -1;
		// Sine and cosine trade places in the second and fourth quarter turns.
		boolean swapAxis = !(deg/90 == 0 || deg/90 == 2);
		int rem = deg % 90;
		int dx = signX*(swapAxis ? GameCanvas.cos( rem ) : GameCanvas.sin( rem ));
		int dy = signY*(swapAxis ? GameCanvas.sin( rem ) : GameCanvas.cos( rem ));
		// ux and uy keep only the signs of dx and dy (-1, 0 or 1).
		int ux = (dx == 0) ? 0 : (dx/(dx>0?dx:-dx));
		int uy = (dy == 0) ? 0 : (dy/(dy>0?dy:-dy));
		// Three lines follow: one shifted on both axes, one shifted on a single axis and the
		// original, which thickens the stroke toward the angle.
		g.drawLine( x1 - ux, y1 + uy, x2 - ux, y2 + uy );
		if( x1 - ux > x1 )
			g.drawLine( x1 - ux, y1, x2 - ux, y2 );
		else
			g.drawLine( x1, y1 + uy, x2, y2 + uy );
		g.drawLine( x1, y1, x2, y2 );
	}

	static int distance( int x1, int y1, int x2, int y2 )
	{
		int dx = x2-x1;
		int dy = y2-y1;
		if( dx == 0 && dy == 0 )
			return 1;
		return (int)Math.sqrt(dx*dx+dy*dy);
	}

	/**
	 * Rebuilds segments from to to-1 from neighbouring points, so to must not exceed the last used
	 * point.
	 */
	final void recalcSegments( int from, int to )
	{
		while( from < to )
		{
			segLengths[from] = distance( xs[from], ys[from], xs[from+1], ys[from+1] );
			int ddx = xs[from]-xs[from+1];
			int ddy = ys[from]-ys[from+1];
			// Rounds the value from direction to the nearest of 16 sectors, each 22.5 units wide,
			// and wraps 16 to 0. For example, 90 gives (9000/225+5)/10 = 4.
			segDirs[from] = ((GameCanvas.direction( ddx, ddy )*100/225+5)/10)%16;
			from++;
		}
	}

	final void update()
	{
		switch( state )
		{
			case 1:
			{
				// Keeps spawnBudget at least 1 while a unit waits to appear.
				if( GameCanvas.battlefield.spawnBudget <= 0 )
				{
					GameCanvas.battlefield.spawnBudget = 1;
				}
				accX++;
				// With layout[8] = 100 and displayScale 10 this is 30*75/10 = 225 ticks.
				int spawnTimeout = 30*(75*GameCanvas.layout[8]/100)/GameCanvas.battlefield.displayScale;
				if( accX > spawnTimeout )
				{
					if( retryAllowed && retries > 0 )
					{
						retries--;
						return;
					}
					accX = 0;
					state = 2;
				}
				break;
			}
			case 2:
				// State 2 lasts one update, drawn blinking like state 1.
				state = 3;
				break;
			case 3:
				step();
				break;
			case 4:
			{
				boolean anyInput = false;
				int dx = 0;
				int dy = 0;
				// Each key adds 7 on its axes and diagonals add to both; opposite keys cancel, and
				// a net zero offset tries no move.
				if( GameCanvas.isHeld( 131076L ) || GameCanvas.isPressed( 131076L ) )
				{
					anyInput = true;
					dx -= 7;
				}
				if( GameCanvas.isHeld( 262400L ) || GameCanvas.isPressed( 262400L ) )
				{
					anyInput = true;
					dx += 7;
				}
				if( GameCanvas.isHeld( 32784L ) || GameCanvas.isPressed( 32784L ) )
				{
					anyInput = true;
					dy -= 7;
				}
				if( GameCanvas.isHeld( 65600L ) || GameCanvas.isPressed( 65600L ) )
				{
					anyInput = true;
					dy += 7;
				}
				if( GameCanvas.isHeld( 2L ) || GameCanvas.isPressed( 2L ) )
				{
					anyInput = true;
					dy -= 7;
					dx -= 7;
				}
				if( GameCanvas.isHeld( 8L ) || GameCanvas.isPressed( 8L ) )
				{
					anyInput = true;
					dy += 7;
					dx -= 7;
				}
				if( GameCanvas.isHeld( 128L ) || GameCanvas.isPressed( 128L ) )
				{
					anyInput = true;
					dy -= 7;
					dx += 7;
				}
				if( GameCanvas.isHeld( 512L ) || GameCanvas.isPressed( 512L ) )
				{
					anyInput = true;
					dy += 7;
					dx += 7;
				}
				if( anyInput && !(dy == 0 && dx == 0) )
				{
					int mx = dx;
					int my = dy;
					if( phase == 0 )
					{
						// A first stroke starts at the head: point 0 is moved there and restored
						// if tryMove() rejects it.
						int savedX = xs[0];
						int savedY = ys[0];
						xs[0] = headX;
						ys[0] = headY;
						if( !tryMove( 0, my, mx, 0 ) )
						{
							xs[0] = savedX;
							ys[0] = savedY;
						}
					}
					else
					{
						// Otherwise the stroke extends from the last used point, found as the slot
						// before the first unused one.
						int idx = 0;
						while( xs[idx] != 666666 )
							idx++;
						tryMove( idx - 1, my, mx, 0 );
					}
				}
				// step() still runs each tick, so the unit keeps moving while steered.
				step();
				break;
			}
			case 5:
			{
				step();
				break;
			}
		}
	}

	/**
	 * Compares squared distance to each enabled lane centre with lanePoints[i][6] and returns the
	 * first match in index order.
	 */
	private boolean hitTest( int cx, int cy, int mask )
	{
		for( int i = 0; i < 4; i++ )
		{
			if( (mask>>i&1) == 1
			&& (GameCanvas.battlefield.lanePoints[i][2]-cx)*(GameCanvas.battlefield.lanePoints[i][2]-cx)+(GameCanvas.battlefield.lanePoints[i][3]-cy)*(GameCanvas.battlefield.lanePoints[i][3]-cy) <= GameCanvas.battlefield.lanePoints[i][6] )
			{
				hitId = GameCanvas.battlefield.lanePoints[i][7];
				hitX = GameCanvas.battlefield.lanePoints[i][2];
				hitY = GameCanvas.battlefield.lanePoints[i][3];
				edgeX = GameCanvas.battlefield.lanePoints[i][0];
				edgeY = GameCanvas.battlefield.lanePoints[i][1];
				return true;
			}
		}
		return false;
	}

	/**
	 * Appends points from point seg toward seg plus (dx, dy), returning false when the move is
	 * refused.
	 */
	private boolean tryMove( int seg, int dx, int dy, int swipe )
	{
		// Caps trail length below capacity, since a move can add several approach points.
		if( length > 500*GameCanvas.layout[8]/100 )
			return false;
		// A trail that met a lane circle cannot be extended after a move.
		if( tail != 750*GameCanvas.layout[8]/100-1
		&& moved )
			return false;
		// The target must lie strictly inside the field inset by 7 units on each side.
		if( xs[seg]+dx > GameCanvas.layout[4]+5+2
		&& xs[seg]+dx < GameCanvas.layout[4]+5+(GameCanvas.layout[2]-10)-2
		&& ys[seg]+dy > GameCanvas.layout[5]+5+2
		&& ys[seg]+dy < GameCanvas.layout[5]+5+(GameCanvas.layout[3]-10)-2 )
		{
			boolean blocked = false;
			// Holds the starting index, not a heading; it tells later whether the move began at
			// point 0.
			int prevHeading = seg;
			if( seg == 0 )
			{
				// Starting from point 0 discards the old trail and any travel along it.
				gainX = 1;
				gainY = 1;
				accY = 0;
				accX = 0;
				tail = 750*GameCanvas.layout[8]/100-1;
				turnPoint = 750*GameCanvas.layout[8]/100-1;
				for( int i = 1; i < 750*GameCanvas.layout[8]/100; i++ )
				{
					xs[i] = 666666;
					ys[i] = 666666;
					segLengths[i - 1] = 666666;
					segDirs[i - 1] = 0;
				}
			}
			int start = seg;
			int targetX = xs[seg]+dx;
			int targetY = ys[seg]+dy;
			// One point per 7 units of length: dx = dy = 7 gives hypot 9 and 1 step, dx = 14 gives
			// points at +7 and +14.
			int steps = (int)Math.sqrt(dx*dx+dy*dy)/7;
			int numerator;
			int numeratorY;
			int scanDx = 0;
			if( steps != 0 )
			{
				numerator = dx/steps > 0 ? dx/steps : -(dx/steps);
				numeratorY = dy/steps > 0 ? dy/steps : -(dy/steps);
				// The larger per-step axis change, so hits are probed about one unit apart.
				scanDx = numerator >= numeratorY ? numerator : numeratorY;
			}
			int sci = 1;
			while( sci <= steps )
			{
				xs[seg+1] = xs[start]+sci*dx/steps;
				ys[seg+1] = ys[start]+sci*dy/steps;
				if( scanDx != 0 )
				{
					// Probes run from the previous point (bi = scanDx) to the new one (bi = 0), so
					// the hit nearest the previous point wins and the point is pulled back there;
					// with dx = 7 and one step this tests x0 to x0+7.
					for( int bi = scanDx; bi >= 0; bi-- )
						if( hitTest( xs[seg+1]-(bi)*dx/steps/scanDx,
						ys[seg+1]-(bi)*dy/steps/scanDx, mask ) )
						{
							xs[seg+1] = xs[seg+1]-(bi)*dx/steps/scanDx;
							ys[seg+1] = ys[seg+1]-(bi)*dy/steps/scanDx;
							blocked = true;
							break;
						}
				}
				else if( hitTest( xs[seg+1], ys[seg+1], mask ) )
					blocked = true;
				if( blocked )
					break;
				seg++;
				sci++;
			}
			// After whole steps the last point already equals the target, so this mostly hit-tests
			// the target and clears slot seg+1; a move shorter than 7 units adds no point, so
			// point seg itself moves to the target.
			if( !blocked
			&& (xs[seg+1] != targetX
			|| ys[seg+1] != targetY) )
			{
				numerator = (targetX-xs[seg] > 0) ? targetX-xs[seg] : -
					(targetX-xs[seg]);
				numeratorY = (targetY-ys[seg] > 0) ? targetY-ys[seg] : -
					(targetY-ys[seg]);
				numerator = numerator >= numeratorY ? numerator : numeratorY;
				int assignIdx = seg+1;
				xs[assignIdx] = targetX;
				scanDx = numerator;
				ys[assignIdx] = targetY;
				if( scanDx != 0 )
				{
					for( int bi = scanDx; bi >= 0; bi-- )
						if( hitTest( xs[seg+1]-(bi)*(targetX-xs[seg])/scanDx,
						ys[seg+1]-(bi)*(targetX-xs[seg])/scanDx, mask ) )
						{
							xs[seg+1] = xs[seg+1]-(bi)*(targetX-xs[seg])/scanDx;
							ys[seg+1] = ys[seg+1]-(bi)*(targetX-xs[seg])/scanDx;
							blocked = true;
							break;
						}
				}
				else
					blocked = hitTest( xs[seg+1], ys[seg+1], mask );
				xs[seg] = xs[seg+1];
				ys[seg] = ys[seg+1];
				xs[seg+1] = 666666;
				ys[seg+1] = 666666;
			}
			seg--;
			seg++;
			// Adds three points after tail into the hit: centre, an eighth of the way to the edge,
			// then the edge; with hitId -1 it closes in by quarters, e.g. from 0 toward 40 giving
			// 10, 17, then 40.
			if( blocked )
			{
				tail = seg;
				seg++;
				if( hitId != -1 )
				{
					xs[seg] = hitX;
					ys[seg] = hitY;
				}
				else
				{
					xs[seg] = xs[seg-1]+(hitX-xs[seg-1] >> 2);
					ys[seg] = ys[seg-1]+(hitY-ys[seg-1] >> 2);
				}
				seg++;
				if( hitId != -1 )
				{
					xs[seg] = xs[seg-1]+(edgeX-xs[seg-1] >> 3);
					ys[seg] = ys[seg-1]+(edgeY-ys[seg-1] >> 3);
				}
				else
				{
					xs[seg] = xs[seg-1]+(hitX-xs[seg-1] >> 2);
					ys[seg] = ys[seg-1]+(hitY-ys[seg-1] >> 2);
				}
				seg++;
				if( hitId != -1 )
				{
					xs[seg] = edgeX;
					ys[seg] = edgeY;
				}
				else
				{
					xs[seg] = hitX;
					ys[seg] = hitY;
				}
				turnPoint = seg;
				frameSet = 0;
				blocked = true;
			}
			if( prevHeading == 0
			&& !blocked )
			{
				lastDx = dx;
				lastDy = dy;
				dirty = true;
			}
			else
			{
				// Smooths when the direction changed, the last smoothing left dirty, or the move
				// was blocked; two equal moves in a row clear dirty, so a third is not smoothed.
				if( dirty
				|| lastDx != dx
				|| lastDy != dy
				|| blocked )
				{
					if( lastDx == dx && lastDy == dy )
					{
						dirty = false;
					}
					else
					{
						lastDx = dx;
						lastDy = dy;
						dirty = true;
					}
					// Starting at 1 or later keeps point 0 fixed.
					int rangeStart = 1 >= start ? 1 : start;
					smoothBody( rangeStart, blocked ? seg-1 : seg );
				}
			}
			recalcSegments( 0, seg );
			moved = true;
			pending = true;
			length = seg;
			// A zero-length last segment is nudged one unit along each moving axis so it has a
			// direction, e.g. dx = 7 adds 1 to x.
			if( xs[length] == xs[length-1]
			&& ys[length] == ys[length-1] )
			{
				if( dx != 0 )
					xs[length] = xs[length-1]+dx/(dx>0?dx:-dx);
				if( dy != 0 )
					ys[length] = ys[length-1]+dy/(dy>0?dy:-dy);
				recalcSegments( length-1, length );
			}
			if( !blocked )
				frameSet = 1;
			phase = 1;
			return true;
		}

		return false;
	}

	// Catmull-Rom smoothing of the trail points, two passes
	final void smoothBody( int from, int to )
	{
		// Each pass applies the formula with t = s/10, so t is 1.5 then 0.5, updating points in
		// place so each new value feeds the next; collinear x 0, 10, 20, 30 gives 25 at s = 15 and
		// 15 at s = 5. Index i+1 is read, so to must not pass the last used point.
		for( int pass = 0; pass < 2; pass++ )
		{
			int s = 15 - pass*10;
			for( int i = from; i < to; i++ )
			{
				int i0 = i-2;
				int i1 = i-1;
				int i2 = i;
				int i3 = i+1;
				if( i0 < 0 )
					i0 += 1;
				if( i1 < 0 )
				{
					i0 += 1;
					i1 += 1;
				}
				int x0 = xs[i0];
				int x1 = xs[i1];
				int x2 = xs[i2];
				int x3 = xs[i3];
				xs[i2] = 5*(2*x1*10+(-x0+x2)*s+((2*x0-5*x1+4*x2-x3)*s*s)/10+((-x0+3*x1-3*x2+x3)*s*s*s)/100)/100;
				int y0 = ys[i0];
				int y1 = ys[i1];
				int y2 = ys[i2];
				int y3 = ys[i3];
				ys[i2] = 5*(2*y1*10+(-y0+y2)*s+((2*y0-5*y1+4*y2-y3)*s*s)/10+((-y0+3*y1-3*y2+y3)*s*s*s)/100)/100;
			}
		}
	}

	private void step()
	{

		// Resets the sprite once after each draw() clears its flag.
		if( !GameCanvas.sprites[index].initialized )
		{
			GameCanvas.sprites[index].reset();
			GameCanvas.sprites[index].initialized = true;
		}
		if( heading != segDirs[0] )
		{

			// One sector per call the short way round: heading 1 toward 14 gives diff 13 > 8, so
			// it turns to 0, then 15; diff is nonzero here.
			int diff = segDirs[0]-heading;
			int absDiff = diff > 0 ? diff : -diff;
			int turn = diff/absDiff;
			if( absDiff > 8 )
				turn = -turn;
			heading += turn;
			if( heading == 16 )
				heading = 0;
			if( heading == -1 )
				heading = 15;
		}
		boolean headingChanged = heading != segDirs[0];
		if( headingChanged )
		{

			return;
		}
		if( input == 0 )
		{
			return;
		}
		// Reaching the blocked point (tail 0) at the start of a segment begins the finish.
		if( tail == 0
		&& accX == 0
		&& accY == 0
		&& state != 5 )
		{
			state = 5;
			if( ownerId == GameCanvas.battlefield.selected )
			{
				GameCanvas.battlefield.selected = -1;
				GameCanvas.battlefield.deployPending = false;
			}
			if( GameCanvas.battlefield.unitCount <= 1 )
			{
				GameCanvas.battlefield.deployPending = false;
			}
			GameCanvas.battlefield.score++;
			// Counts zero digits from thousands downward before the first nonzero one: score 57
			// gives digits 4 and stage 1, score 1234 gives stage 3.
			int digits = 2;
			int p = 1000;
			for( int digI = 0; digI < 5; digI++ )
			{
				if( GameCanvas.battlefield.score/p%10 != 0 )
					break;
				digits++;
				p /= 10;
			}
			GameCanvas.battlefield.currentStage = 5 - digits;
			GameCanvas.refreshHud();
			Battlefield bf = GameCanvas.battlefield;
			if( bf.bonusActive && bf.wave >= bf.waveCount
			&& bf.score > 0 && bf.score%50 == 0 )
				bf.scaleSteps++;
			if( bf.score < bf.limit
			&& bf.score > 0 && bf.score%bf.maxStage == 0 )
				bf.scaleSteps++;
			GameCanvas.updateStats();
			int tlo = 0;
			int thi = 0;
			switch( GameCanvas.level )
			{
				case 0:
					tlo = 71;
					thi = 75;
					break;
				case 1:
					tlo = 59;
					thi = 65;
					break;
				case 2:
					tlo = 66;
					thi = 70;
					break;
				case 3:
					tlo = 54;
					thi = 58;
					break;
			}
			// Random value from tlo to thi-1, e.g. 71 to 74 on level 0.
			GameCanvas.battlefield.pendingIcon =
				tlo+(0+(GameCanvas.random.nextInt() & 0x7FFFFFFF)%(thi-tlo-1+1));
		}
		// Fixed point: scale is about input*2^21/768000 (input 12 gives 32), and with gain 1 ax is
		// displayScale*10.24 (102 for 10); accX grows by ax per tick, so vx rises linearly and the
		// head moves at a constant rate, vx carrying 10 fractional bits.
		int scale = (input<<10<<11>>10<<10)/768000;
		int gx = (gainX<<10)*(GameCanvas.battlefield.displayScale<<10)>>10;
		int gy = (gainY<<10)*(GameCanvas.battlefield.displayScale<<10)>>10;
		int ax = (gx<<10)/102400;
		int ay = (gy<<10)/102400;
		accX += ax;
		accY += ay;
		int vx = accX*scale>>10;
		int vy = accY*scale>>10;
		int dist = (int)Math.sqrt( (vx>>10)*(vx>>10)+(vy>>10)*(vy>>10) );
		boolean outward = dist < segLengths[0];
		// In state 5 with turnPoint 1, passing the segment removes the unit; otherwise enabled
		// flips each tick.
		if( 1 == turnPoint
		&& state == 5 )
		{
			if( !outward )
			{
				GameCanvas.battlefield.unitCount--;
				if( index == 10 )
					GameCanvas.battlefield.sent = false;
				reset();
				return;
			}

			enabled = !enabled;
		}
		if( !outward
		&& xs[2] != 666666 )
		{
			// segment finished: move onto the next point and drop the first one
			int dxs = (xs[1]-xs[0])<<10;
			int dys = (ys[1]-ys[0])<<10;
			// ratX is the fraction passed times 1024: segment 20, vx = 10<<10 gives 512, and
			// offX>>10 gives 10 pixels.
			int ratX = ((vx<<10)/(segLengths[0]<<10));
			int ratY = ((vy<<10)/(segLengths[0]<<10));
			int offX = ratX*dxs>>10;
			int offY = ratY*dys>>10;
			headX = xs[0]+(offX>>10);
			headY = ys[0]+(offY>>10);
			// Shifts everything down one slot, dropping point 0, and stops at the first unused
			// slot.
			for( int i = 0; i < 750*GameCanvas.layout[8]/100; i++ )
			{
				if( xs[i] == 666666 )
					break;
				xs[i] = xs[i+1];
				ys[i] = ys[i+1];
				segLengths[i] = segLengths[i+1];
				segDirs[i] = segDirs[i+1];
			}
			length--;
			// If the finished segment's direction matches the new first one, or the new first one
			// is not a 0, 4, 8 or 12 sector, the overshoot position becomes point 0.
			int dir = (GameCanvas.direction( dxs, dys )*100/225+5)/10%16;
			if( length > 1
			&& (dir == segDirs[0] || (segDirs[0] != 0 && segDirs[0] != 4
			&& segDirs[0] != 8 && segDirs[0] != 12)) )
			{
				xs[0] = headX;
				ys[0] = headY;
				recalcSegments( 0, 1 );
			}
			// Keeps tail and turnPoint on the same points after the shift unless they hold the "no
			// hit" value.
			if( tail != 750*GameCanvas.layout[8]/100-1 )
			{
				tail--;
				turnPoint--;
			}
			gainX = 1;
			gainY = 1;
			accX = 0;
			accY = 0;
			return;
		}
		// On the last segment with no point after it the trail is free for a new stroke.
		if( !outward )
		{
			phase = 0;
			moved = false;
			if( pending )
			{
				pending = false;
				headX = xs[1];
				headY = ys[1];
				return;
			}
		}
		int dxs = (xs[1]-xs[0])<<10;
		int dys = (ys[1]-ys[0])<<10;
		// On the last segment the ratio can pass 1024, so the head keeps going beyond point 1.
		int ratX = ((vx<<10)/(segLengths[0]<<10));
		int ratY = ((vy<<10)/(segLengths[0]<<10));
		int offX = ratX*dxs>>10;
		int offY = ratY*dys>>10;
		int prevX = headX;
		int prevY = headY;
		headX = xs[0]+(offX>>10);
		headY = ys[0]+(offY>>10);
		if( xs[2] == 666666
		&& (headX < GameCanvas.layout[4]+5
		|| headX > GameCanvas.layout[4]+5+(GameCanvas.layout[2]-10)
		|| headY < GameCanvas.layout[5]+5
		|| headY > GameCanvas.layout[5]+5+(GameCanvas.layout[3]-10)) )
		{
			// left the field on the last segment: step back and pick a new random direction
			gainX = 1;
			gainY = 1;
			accY = 0;
			accX = 0;
			int flipped = 0;
			int flippedY = 0;
			// xs[1] and ys[1] take point 0 before point 0 becomes the previous head position.
			int dxh = headX-xs[0] > 0 ? headX-xs[0] : -(headX-xs[0]);
			int dyh = headY-ys[0] > 0 ? headY-ys[0] : -(headY-ys[0]);
			if( headX < GameCanvas.layout[4]+5
			|| headX > GameCanvas.layout[4]+5+(GameCanvas.layout[2]-10) )
			{
				xs[1] = xs[0];
				flipped = 1;
			}
			headX = prevX;
			xs[0] = headX;
			if( headY < GameCanvas.layout[5]+5
			|| headY > GameCanvas.layout[5]+5+(GameCanvas.layout[3]-10) )
			{
				ys[1] = ys[0];
				flippedY = 1;
			}
			headY = prevY;
			ys[0] = headY;
			// Pushes point 1 sideways by half the overshoot on the other axis, with a random sign,
			// repeating until it differs from point 0.
			if( flippedY == 1 )
				do
					xs[1] += (((0+(GameCanvas.random.nextInt() & 0x7FFFFFFF)%1001)%2 == 0) ? -1 : 1)*(dyh>>1);
				while( xs[1] == xs[0] );
			if( flipped == 1 )
				do
					ys[1] += (((0+(GameCanvas.random.nextInt() & 0x7FFFFFFF)%1001)%2 == 0) ? -1 : 1)*(dxh>>1);
				while( ys[1] == ys[0] );
			recalcSegments( 0, 1 );
		}
	}
}

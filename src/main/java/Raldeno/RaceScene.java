/*
 * Runs one race scene, from loading a course through per-frame simulation and pseudo-3D drawing.
 * loadTrack reads the course data and textures, and buildTrack and initSky set up the projection
 * and the road renderer; buildTrack must run first because initSky reads the projection's depth
 * table and sample count. setDetail creates the karts and their starting grid, startRace switches
 * raceState to 1, and updateFrame is then called each frame. Each updateFrame advances every kart
 * and moves the camera behind kart 0, then draws in layers: background, horizon strips, road rows,
 * scenery, karts and weather. Ghost-lap snapshots are kept in a pending slot and a best slot, and
 * commitPendingSnapshot moves the faster one into the best slot.
 */
package Raldeno;

import java.io.DataInputStream;

final class RaceScene {

    /**
     * Static drawing switches shared by every scene; updateFrame tests each one before drawing the
     * horizon strips, road rows, scenery, karts and weather.
     */
    private static boolean showShadows  = true;
    private static boolean drawRearSprites  = true;
    private static boolean drawBackSprites = true;
    private static boolean drawKarts  = true;
    private static boolean drawEffects  = true;
    public int courseIndex;
    /**
     * Set by loadTrack to 1 plus the course's theme; it picks the object placement, the texture
     * file suffix, the weather and the horizon offset used for level 3.
     */
    private int level;
    /**
     * Vertical shift subtracted from every y that updateFrame draws; buildTrack sets it to 21.
     */
    public int cameraOffsetY = 0;
    /**
     * Camera distance along the track, in the same fixed point where 4096 is 1.0; updateFrame
     * keeps it inside 0 to trackLength.
     */
    private long cameraPosX = 12288L;
    private long cameraPosY = 0L;
    /**
     * Culling limit: objects whose depth is above viewDistance << 12 (900 * 4096 here) are not
     * drawn, and computeProgress uses the same limit.
     */
    private int viewDistance = 900;
    /**
     * Projection whose screen size, tables and scale are built by buildTrack; the road, the
     * sprites and the HUD all read their geometry from it.
     */
    Projection        track         = new Projection();
    private TrackMap            trackData     = new TrackMap();
    private RaceData             raceData      = new RaceData();
    private RoadRenderer roadRenderer;
    private WeatherEffect weatherEffect = null;
    private static ResourceLoader      resourceLoader = new ResourceLoader();
    private SpriteSet    backgroundImage  = null;
    private SpriteSet    horizonTexture1   = null;
    private SpriteSet    horizonTexture2   = null;
    private SpriteSet    roadTexture      = null;
    private SpriteSet    overlayImage = null;
    /**
     * Number of karts in use; setDetail sets it to 1, 2 or 4, which matches the four-slot scratch
     * arrays and lineColors.
     */
    int            kartCount;
    private Kart[]       karts;
    /**
     * Frame step supplied from outside; updateFrame adds it to elapsedTime and the weather timer
     * converts it with * 1000 / 4096.
     */
    public long          frameDelta;
    public long          elapsedTime;
    /**
     * bestSnapshot holds the fastest committed ghost lap; pendingSnapshot is the lap being
     * recorded and is created only by setDetail(1).
     */
    private GhostRecord     bestSnapshot = null;
    private GhostRecord     pendingSnapshot = null;
    /**
     * Angle of progressB, taken each frame after collectObjects; it scrolls the horizon and is the
     * heading that opponent sprites are compared against.
     */
    private long               referencePosition;
    /**
     * 0 before the start (loadTrack, resetKarts, setDetail), 1 while racing (startRace), 2 once
     * kart 0 reports status 2 (updateFrame).
     */
    private int                raceState;
    /**
     * Marker colour for each kart index in drawHud, so it needs an entry for every possible kart.
     */
    private static int[]       lineColors =
    {
        -65536, -16711936, -16711936, -16711936
    };
    private Vec2  trackCursor   = new Vec2();
    /**
     * Per-frame scratch for the depth sort in updateFrame: render states ordered from rearmost to
     * leader, the kart index behind each slot, and a copy of karts whose entries are cleared as
     * they are picked.
     */
    private Obstacle[] sortedKarts   = new Obstacle[ 4 ];
    private int[]      kartOrder     = new int[ 4 ];
    private Kart[]       remainingKarts = new Kart[ 4 ];
    private Vec2  progressA        = new Vec2();
    private Vec2  progressB        = new Vec2();
    /**
     * Filled by Projection.computeBounds; entries 0 and 2 are x values relative to screen centre,
     * and entries 1 and 3 are y values measured from the bottom, which updateFrame converts to
     * screen coordinates.
     */
    private int[]      hitBox          = new int[ 4 ];

    public final int getRaceState() {
        return raceState;
    }

    /**
     * Index 0 is the kart that every setDetail branch puts in control mode 1.
     */
    public final Kart getPlayerKart() {
        return karts[ 0 ];
    }

    final TrackMap getTrackData() {
        return trackData;
    }

    public static ResourceLoader getResourceLoader() {
        return resourceLoader;
    }

    public final Kart getKart( int index ) {
        return karts[ index ];
    }

    /**
     * Loads the road texture and configures the renderer with fog from 50 to 60 in black. The
     * setup width is (2 * TrackMap.SCALE * track.scale) >> 12, so buildTrack must already have set
     * the scale, depthTable and sampleCount.
     */
    public final void initSky() {
        roadTexture = resourceLoader.loadSprite( "/Road1.png", 0, 0, null, null );
        roadRenderer = new RoadRenderer();
        roadRenderer.lineStep = 1;
        roadRenderer.fogStart = 50;
        roadRenderer.fogEnd = 60;
        roadRenderer.fogRed = 0;
        roadRenderer.fogGreen = 0;
        roadRenderer.fogBlue = 0;
        roadRenderer.setTexture( roadTexture.image );
        long scaledSpan = 2 * TrackMap.SCALE * track.scale;
        roadRenderer.setup( ( int ) ( scaledSpan >> 12 ), track.depthTable, track.sampleCount );
    }

    /**
     * Promotes the pending lap: it becomes best when no best exists or when its getTime is
     * strictly lower, so on a tie the older best stays. If nothing is pending, the best slot is
     * cleared.
     */
    public final void commitPendingSnapshot() {
        if ( pendingSnapshot == null ) {
            bestSnapshot = null;
            return;
        }

        if ( bestSnapshot == null ) {
            bestSnapshot = pendingSnapshot;
        } else if ( pendingSnapshot.getTime() < bestSnapshot.getTime() ) {
            bestSnapshot = pendingSnapshot;
        }

        pendingSnapshot = null;
    }

    public final GhostRecord getBestSnapshot() {
        return bestSnapshot;
    }

    /**
     * Releases the best record before dropping the reference; the pending slot is not touched.
     */
    public final void discardBestSnapshot() {
        if ( bestSnapshot != null ) {
            bestSnapshot.release();
        }

        bestSnapshot = null;
    }

    public final GhostRecord getPendingSnapshot() {
        return pendingSnapshot;
    }

    public final void discardPendingSnapshot() {
        if ( pendingSnapshot != null ) {
            pendingSnapshot.release();
            pendingSnapshot = null;
        }
    }

    /**
     * Resets the textures and creates a fresh TrackMap and RaceData, then reads both from one
     * stream, track first, since RaceData continues where TrackMap stopped. On any exception,
     * including a missing resource, it returns with empty maps, null textures and the camera left
     * as it was.
     */
    public final void loadTrack( String resourcePath, int courseIndex ) {
        this.courseIndex = courseIndex;
        // Race.courseThemes maps the course to a theme, so level values 1, 2 and 3 select the
        // three object sets; any other value places no theme objects.
        int levelNumber = 1 + Race.courseThemes[ courseIndex ];
        level = levelNumber;
        backgroundImage = null;
        horizonTexture1 = null;
        horizonTexture2 = null;
        roadTexture = null;
        trackData = new TrackMap();
        raceData = new RaceData();

        try {
            DataInputStream stream = new DataInputStream( getClass().getResourceAsStream( resourcePath ) );
            RaceScene scene = this;
            trackData.load( stream );
            scene.raceData.load( stream );
            stream.close();
        } catch ( Exception ex ) {
            return;
        }

        if ( levelNumber == 1 ) {
            trackData.placeSparseObjects();
        } else if ( levelNumber == 2 ) {
            trackData.placeDenseObjects();
        } else if ( levelNumber == 3 ) {
            trackData.placeSpecialObjects();
        }

        trackData.placeBends();
        // The background keeps its own width but is scaled to the full screen height; the unscaled
        // image is handed back to the loader once copied.
        SpriteSet bgImage = resourceLoader.loadSprite( new StringBuffer().append( "/BackGround" ).append( levelNumber ).append( ".png" ).toString(), 0, 0, null, null );
        backgroundImage = new SpriteSet();
        backgroundImage.width = bgImage.image.getWidth();
        backgroundImage.height = Application.screenHeight;
        backgroundImage.image = SpriteSet.scaleImage( bgImage.image, backgroundImage.width, backgroundImage.height );
        resourceLoader.unload( bgImage );
        horizonTexture1 = resourceLoader.loadSprite( new StringBuffer().append( "/Horiz1Texture" ).append( levelNumber ).append( ".png" ).toString(), 0, 0, null, null );
        horizonTexture2 = resourceLoader.loadSprite( new StringBuffer().append( "/Horiz2Texture" ).append( levelNumber ).append( ".png" ).toString(), 0, 0, null, null );
        cameraPosX = 4096L;
        cameraPosY = 0L;
        // Clearing the screen node before resetting smoothedPos and then pointing it at firstNode
        // starts the projection from the beginning of the new track.
        track.setScreen( null );
        trackData.smoothedPos.x = -409600L;
        trackData.smoothedPos.y = -409600L;
        track.setScreen( trackData.firstNode );
        raceState = 0;

        // Weather is created only for levels 2 and 3; the first init argument scales with
        // track.scale, so at scale 4096 it is 128 for level 2 and 200 for level 3.
        if ( levelNumber == 2 ) {
            weatherEffect = new WeatherEffect();
            weatherEffect.init( ( int ) ( 128L * track.scale ) / 4096, true );
        } else if ( levelNumber == 3 ) {
            weatherEffect = new WeatherEffect();
            weatherEffect.init( ( int ) ( 200L * track.scale ) / 4096, false );
        } else {
            weatherEffect = null;
        }
    }

    /**
     * Starts every kart and switches to the racing state; elapsedTime restarts from zero here, not
     * in loadTrack.
     */
    public final void startRace() {
        for ( int i = 0; i < kartCount; i++ ) {
            karts[ i ].start();
        }

        raceState = 1;
        elapsedTime = 0L;
    }

    /**
     * Draws a vertical progress bar only while raceState is 1. With screenHeight 240 the bar spans
     * y 40 to 160, and a kart at progress 2048 (half of 4096) gets a marker at 160 - 120 * 2048 /
     * 4096 = 100.
     */
    public final void drawHud() {
        if ( raceState == 1 ) {
            int positionY = track.screenHeight / 6;
            int totalHeight = track.screenHeight / 2;
            Application.screen.drawLine( 0, 7, positionY, 7, positionY + totalHeight );
            Application.screen.drawLine( 0, 13, positionY, 13, positionY + totalHeight );
            Application.screen.drawLine( 0, 7, positionY, 15, positionY );
            Application.screen.drawLine( 0, 7, positionY + totalHeight, 15, positionY + totalHeight );

            // Looping down to index 0 draws the player's marker last, so it stays on top where
            // markers overlap.
            for ( int i = kartCount - 1; i >= 0; i-- ) {
                int markerY = positionY + totalHeight - ( int ) ( karts[ i ].getProgress() * totalHeight ) / 4096;
                Application.screen.drawLine( lineColors[ i ], 8, markerY, 12, markerY );
            }
        }
    }

    /**
     * Finds the road row whose distance equals the view limit: ratio = horizonY * 4096 * limit /
     * (4096 * focalLength + limit), and the row index is ratio / 4096. It returns -4096 when that
     * row is beyond sampleCount, otherwise that row's depthTable entry multiplied by track.scale /
     * 4096.
     */
    public final long computeProgress() {
        long viewLimit = viewDistance << 12;
        long ratio;
        int index;
        if ( ( index = ( int ) ( ( ratio = ( 0 + track.horizonY ) * 4096 * viewLimit / ( 4096 * track.focalLength + viewLimit ) ) / 4096L ) ) >= track.sampleCount ) {
        return -4096L;
        }

    return track.scale * track.depthTable[index] / 4096L;
    }

    /**
     * Builds a fresh Projection and its angle and depth tables, then fills scratch with a band
     * number 0 to 7 for each road row. Rows from the top end down to samples - samples * 409 /
     * 4096 get 0, and each further threshold (655, 1024, 1638, 2253, 2867, 3482 out of 4096)
     * starts the next band. With 100 samples, rows 91 to 99 get 0, 85 to 90 get 1, 75 to 84 get 2,
     * 61 to 74 get 3, 45 to 60 get 4, 31 to 44 get 5, 15 to 30 get 6 and 0 to 14 get 7.
     */
    public final void buildTrack( int screenWidth, int screenHeight, int sampleCount,
        int horizonY, int focalLength, long scale, int extra ) {
        track = new Projection();
        track.screenWidth = screenWidth;
        track.screenHeight = screenHeight;
        track.horizonY = horizonY;
        track.focalLength = focalLength;
        track.sampleCount = sampleCount;
        track.scale = scale;
        track.buildAngleTable();
        track.buildDepthTable();
        Projection proj;
        int samples = ( proj = track ).sampleCount;
        proj.scratch = new int[ samples ];
        // proj is the same object as track; each edge is lower than the one before, so a band can
        // be empty when samples is small.
        int edge1 = samples - ( int ) ( ( samples * 409L ) / 4096L );
        int k = samples - 1;

        while ( true ) {
            if ( k < edge1 ) {
                int edge2 = samples - ( int ) ( ( samples * 655L ) / 4096L );
                k = edge1 - 1;

                while ( true ) {
                    if ( k < edge2 ) {
                        int edge3 = samples - ( int ) ( ( samples * 1024L ) / 4096L );
                        k = edge2 - 1;

                        while ( true ) {
                            if ( k < edge3 ) {
                                int edge4 = samples - ( int ) ( ( samples * 1638L ) / 4096L );
                                k = edge3 - 1;

                                while ( true ) {
                                    if ( k < edge4 ) {
                                        int edge5 = samples - ( int ) ( ( samples * 2253L ) / 4096L );
                                        k = edge4 - 1;

                                        while ( true ) {
                                            if ( k < edge5 ) {
                                                int edge6 = samples - ( int ) ( ( samples * 2867L ) / 4096L );
                                                k = edge5 - 1;

                                                while ( true ) {
                                                    if ( k < edge6 ) {
                                                        int edge7 = samples - ( int ) ( ( samples * 3482L ) / 4096L );
                                                        k = edge6 - 1;

                                                        while ( true ) {
                                                            if ( k < edge7 ) {
                                                                k = edge7 - 1;

                                                                while ( true ) {
                                                                    // After the last band the camera, screen node and
                                                                    // smoothed position are reset, as in loadTrack, and
                                                                    // cameraOffsetY gets its fixed value of 21.
                                                                    if ( k < 0 ) {
                                                                        cameraPosX = 4096L;
                                                                        cameraPosY = 0L;
                                                                        track.setScreen( null );
                                                                        cameraOffsetY = 21;
                                                                        trackData.smoothedPos.x = -409600L;
                                                                        trackData.smoothedPos.y = -409600L;
                                                                        return;
                                                                    }

                                                                    proj.scratch[ k ] = 7;
                                                                    --k;
                                                                }
                                                            }

                                                            proj.scratch[ k ] = 6;
                                                            --k;
                                                        }
                                                    }

                                                    proj.scratch[ k ] = 5;
                                                    --k;
                                                }
                                            }

                                            proj.scratch[ k ] = 4;
                                            --k;
                                        }
                                    }

                                    proj.scratch[ k ] = 3;
                                    --k;
                                }
                            }

                            proj.scratch[ k ] = 2;
                            --k;
                        }
                    }

                    proj.scratch[ k ] = 1;
                    --k;
                }
            }

            proj.scratch[ k ] = 0;
            --k;
        }
    }

    /**
     * Counts the karts that are ahead of kart 0, so 0 means first place. A kart counts as ahead if
     * its status is 2 or its total distance is strictly greater, so equal distances do not push
     * the player back.
     */
    public final int getPlayerRank() {
        long leaderPos = karts[ 0 ].getTotalDistance();
        int rank = 0;

        for ( int i = 1; i < kartCount; i++ ) {
            if ( karts[ i ].getRaceStatus() == 2 || karts[ i ].getTotalDistance() > leaderPos ) {
                rank++;
            }
        }

        return rank;
    }

    /**
     * Same rule as getPlayerRank for any kart index, skipping the kart itself; with four karts at
     * distances 10, 30, 30 and 5, both karts at 30 get rank 0 and the kart at 10 gets rank 2.
     */
    public final int getKartRank( int index ) {
        long pos = karts[ index ].getTotalDistance();
        int rank = 0;

        for ( int i = 0; i < kartCount; i++ ) {
            if ( index != i && ( karts[ i ].getRaceStatus() == 2 || karts[ i ].getTotalDistance() > pos ) ) {
                rank++;
            }
        }

        return rank;
    }

    /**
     * Passes the checkpoint count to every kart and returns to the pre-start state.
     */
    public final void resetKarts( int checkpointCount ) {
        for ( int i = 0; i < kartCount; i++ ) {
            karts[ i ].setCheckpointCount( checkpointCount );
        }

        raceState = 0;
    }

    /**
     * Does nothing until setDetail and loadTrack have provided karts and a track. Each call first
     * advances the simulation and then draws the frame, so drawing always shows the positions
     * updated in the same call.
     */
    final void updateFrame() {
        if ( karts == null || karts[ 0 ] == null || trackData == null ) {
            return;
        }

        elapsedTime += frameDelta;
        RaceScene scene = this;

        int idx;
        for ( idx = 0; idx < scene.kartCount; idx++ ) {
            scene.karts[ idx ].update();
        }

        // The race state advances from 1 to 2 only through the player's status; other karts
        // finishing do not end it.
        if ( scene.raceState == 1 && scene.karts[ 0 ].getRaceStatus() == 2 ) {
            scene.raceState = 2;
        }

        // The camera trails kart 0 by a fixed 143360 along the track and follows its lateral
        // position.
        scene.cameraPosX = scene.karts[ 0 ].getTrackPos() - 143360L;
        scene.cameraPosY = scene.karts[ 0 ].getLateral();

        // Wraps the camera into the lap. Going past the end also resets the screen node to
        // firstNode, so the next interpolation starts from the beginning; a negative value, such
        // as -1000 on a track of length L, becomes L - 1000.
        if ( scene.cameraPosX > scene.trackData.trackLength ) {
            scene.cameraPosX -= scene.trackData.trackLength;
            scene.track.setScreen( scene.trackData.firstNode );
        } else if ( scene.cameraPosX < 0L ) {
            scene.cameraPosX = scene.trackData.trackLength + scene.cameraPosX;
        }

        // Selection sort by total distance: each pass takes the farthest remaining kart (on equal
        // distance, the lower index) and stores it from the last slot backwards, so sortedKarts
        // runs from rearmost to leader.
        for ( idx = 0; idx < kartCount; idx++ ) {
            remainingKarts[ idx ] = karts[ idx ];
        }

        for ( idx = 0; idx < kartCount; idx++ ) {
            int best = -1;
            long bestPos = -4096L;
            int other = 0;

            while ( true ) {
                if ( other >= kartCount ) {
                    // bestPos starts at -4096, so a kart at or below that distance is never
                    // picked; when none qualify, sorting stops and the lower slots keep last
                    // frame's contents.
                    if ( best < 0 ) {
                        idx = kartCount;
                    } else {
                        sortedKarts[ kartCount - 1 - idx ] = remainingKarts[ best ].getRenderState();
                        kartOrder[ kartCount - 1 - idx ] = best;
                        remainingKarts[ best ] = null;
                    }
                    break;
                }

                if ( remainingKarts[ other ] != null && remainingKarts[ other ].getTotalDistance() > bestPos ) {
                    best = other;
                    bestPos = remainingKarts[ other ].getTotalDistance();
                }
                ++other;
            }
        }

        // collectObjects fills trackData.visibleObjects from the camera position, the karts'
        // render states and the projection's maxAngle, and returns the node the projection starts
        // from this frame.
        TrackNode projected = scene.trackData.collectObjects( scene.cameraPosX, scene.cameraPosY, null, scene.track.maxAngle, scene.progressA, scene.progressB, scene.sortedKarts, scene.kartCount );
        scene.track.setScreen( projected );
        scene.referencePosition = Vec2.angle( scene.progressB );
        int width = backgroundImage.image.getWidth();
        // Draws tiles + 1 copies to cover the remainder: a 100-pixel image on a 240-pixel screen
        // gives tiles 2 and copies at x 0, 100 and 200.
        int tiles = track.screenWidth / width;


        for ( int tile = 0; tile <= tiles; ++tile ) {
            Application.screen.drawImage( backgroundImage.image, tile * width, 0 - cameraOffsetY );
        }


        RaceScene scene3 = this;
        if ( showShadows && scene3.horizonTexture1 != null && scene3.horizonTexture1.image != null ) {
            // Converts the heading into a horizontal scroll in pixels of the near strip; the far
            // strip uses half of it, so it moves at half speed.
            idx = ( int ) ( scene3.referencePosition / 180L * scene3.horizonTexture1.image.getWidth() / 4096L );
            int moveX = idx / 2;

            if ( scene3.horizonTexture2 != null && scene3.horizonTexture2.image != null ) {
                // Places each strip so that its bottom edge sits on the top road row, at
                // screenHeight - sampleCount; the far strip is drawn first so the near strip
                // covers it.
                width = scene3.track.screenHeight - scene3.track.sampleCount - scene3.horizonTexture2.image.getHeight();
                // Draw MOVING Background Texture 2
                Application.screen.drawStrip( scene3.horizonTexture2.image, scene3.track.screenWidth, moveX, width - scene3.cameraOffsetY );
            }
            width = scene3.track.screenHeight - scene3.track.sampleCount - scene3.horizonTexture1.image.getHeight();

            // just for level 3
            if ( scene3.level == 3 ) {
                width = width + 10;
            }

            // Draw MOVING Background Texture 1
            Application.screen.drawStrip( scene3.horizonTexture1.image, scene3.track.screenWidth, idx, width - scene3.cameraOffsetY );
        }
        RaceScene scene4 = this;
        long scaledSpan = TrackMap.SCALE * scene4.track.scale;
        int sampleCount = scene4.track.sampleCount;
        TrackNode cursorNode = scene4.track.getScreen();


        if ( drawRearSprites ) {
            // Rows go from the bottom of the screen upwards; interpolateNode advances cursorNode
            // along the track for the row's angle and fills trackCursor, and it returns null once
            // the track runs out, which ends the road.
            for ( int i = 0; i < sampleCount; ++i ) {
                int rowY = scene4.track.screenHeight - 1 - i;
                long angle = scene4.track.angleTable[ i ];
                TrackNode nextNode;

                if ( ( nextNode = TrackMap.interpolateNode( angle, cursorNode, scene4.trackCursor ) ) == null ) {
                    break;
                }

                long trackDist = scene4.trackCursor.x;
                cursorNode = nextNode;
                long projectedDist;
                long scaledDist;
                // projectDistance and track.scale are both fixed point, so dividing by 16777216
                // (4096 * 4096) yields a pixel column relative to the screen centre.
                int column = ( int ) ( ( scaledDist = ( projectedDist = scene4.track.projectDistance( trackDist, angle ) ) * scene4.track.scale ) / 16777216L );
                // Texture coordinate along the road, in units of TrackMap.SCALE * track.scale /
                // 4096, so that moving the camera scrolls the road texture.
                long lineDist = ( long ) ( ( scene4.cameraPosX + angle ) / ( scaledSpan / 4096L ) );
                scene4.roadRenderer.drawLine( i, column + scene4.track.screenWidth / 2, rowY - scene4.cameraOffsetY, lineDist );
            }
        }

        int boxWidth = 0;
        int boxHeight = 0;
        int size = trackData.visibleObjects.size();
        // SpriteSet.frameCount is shared static state: scenery frames must be selected before this
        // loop and kart frames before the kart loop.
        SpriteSet.frameCount = SpriteSet.sceneryFrames;
        Obstacle obstacle;

        if ( drawBackSprites ) {
            // Entries from kartCount upwards are scenery, drawn from the last one down; entries
            // below kartCount are drawn in the kart loop.
            for ( idx = size - 1; idx >= kartCount; --idx ) //draw background items
            {
                // Skips objects behind the camera, beyond the view limit or with empty bounds.
                if ( ( obstacle = ( Obstacle ) trackData.visibleObjects.elementAt( idx ) ).depth >= 0L && obstacle.depth <= viewDistance << 12 && track.computeBounds( obstacle, hitBox ) > 0 )
                {
                    // Converts the bounds into screen coordinates: y is flipped from bottom-up to
                    // top-down and x is shifted from centre-relative.
                    hitBox[ 1 ] = track.screenHeight - hitBox[ 1 ];
                    hitBox[ 3 ] = track.screenHeight - hitBox[ 3 ];
                    hitBox[ 0 ] += track.screenWidth / 2;
                    hitBox[ 2 ] += track.screenWidth / 2;
                    int centerX;


                    // Drawn only if the box overlaps the screen horizontally and its centre lies
                    // on screen; width is then reused as the bottom row of the object.
                    if ( hitBox[ 0 ] <= track.screenWidth && hitBox[ 2 ] >= 0 && ( centerX = ( hitBox[ 0 ] + hitBox[ 2 ] ) / 2 ) <= track.screenWidth && centerX >= 0 ) {
                        width = hitBox[ 3 ];


                        // Solid objects are drawn as a filled box of their projected size, centred
                        // on centerX and resting on the bottom row.
                        if ( obstacle.solid > 0 ) {
                            boxWidth = hitBox[ 2 ] - hitBox[ 0 ] + 1;
                            boxHeight = hitBox[ 3 ] - hitBox[ 1 ] + 1;
                            Application.screen.fillArea( centerX - boxWidth / 2, width - boxHeight - scene4.cameraOffsetY, centerX + boxWidth / 2, width - scene4.cameraOffsetY );
                        } else {
                            long depth;
                            int frame;


                            // Picks the sprite scale frame from the depth of the object's bottom
                            // row: a depth of 2048 with 8 frames gives 2048 * 8 / 4096 - 1 = 3,
                            // and the result is clamped to 0 to frameCount - 1.
                            if ( ( frame = ( int ) ( ( depth = track.depthTable[ track.screenHeight - width ] ) * SpriteSet.frameCount / 4096L ) - 1 ) >= SpriteSet.frameCount ) {
                                frame = SpriteSet.frameCount - 1;
                            }

                            if ( frame < 0 ) {
                                frame = 0;
                            }

                            Application.screen.drawSprite( obstacle.sprite.frames[ frame ], centerX, width - scene4.cameraOffsetY, obstacle.variant );
                        }
                    }
                }
            }

        }

        SpriteSet.frameCount = SpriteSet.kartFrames;

        if ( drawKarts ) {
            for ( idx = kartCount - 1; idx >= 0; --idx ) //draw karts
            {
                if ( ( obstacle = ( Obstacle ) trackData.visibleObjects.elementAt( idx ) ).depth >= 0L && obstacle.depth <= viewDistance << 12 && track.computeBounds( obstacle, hitBox ) > 0 )
                {
                    // kartOrder[idx] is the kart whose render state sits in sortedKarts[idx], and
                    // it is used here for visibleObjects entry idx.
                    int kartIndex = kartOrder[ idx ];


                    // Karts in mode 2 are drawn only once the race has started; all other karts
                    // are drawn in every state.
                    if ( karts[ kartIndex ].getMode() != 2 || raceState > 0 ) {
                        hitBox[ 1 ] = track.screenHeight - hitBox[ 1 ];
                        hitBox[ 3 ] = track.screenHeight - hitBox[ 3 ];
                        hitBox[ 0 ] += track.screenWidth / 2;
                        hitBox[ 2 ] += track.screenWidth / 2;
                        int midX = ( hitBox[ 0 ] + hitBox[ 2 ] ) / 2;
                        width = hitBox[ 3 ];
                        // tiles is reused as the index into kartSprites, 3 by default, and mirror
                        // is the flag passed to drawSprite, 0 or 2.
                        tiles = 3;
                        int mirror = 0;
                        long kartAngle;
                        long diff;


                        // Heading difference between this kart and the camera reference, wrapped
                        // into plus or minus 737280 by adding or subtracting 1474560.
                        if ( ( diff = ( kartAngle = Vec2.angle( karts[ kartIndex ].surfaceNormal ) ) - referencePosition ) > 737280L ) {
                            diff -= 1474560L;
                        } else if ( diff < -737280L ) {
                            diff += 1474560L;
                        }

                        // Opponents choose a view from the heading difference: above 143360 gives
                        // 0, above 81920 gives 1 and above 10 gives 2, all mirrored; the same
                        // bands below zero are not mirrored, so a difference of 100000 gives view
                        // 1 mirrored. Kart 0 instead uses its steering flags, left giving view 1
                        // and right giving view 1 mirrored.
                        if ( kartIndex > 0 ) {
                            if ( diff > 143360L ) {
                                tiles = 0;
                                mirror = 2;
                            } else if ( diff > 81920L ) {
                                tiles = 1;
                                mirror = 2;
                            } else if ( diff > 10L ) {
                                tiles = 2;
                                mirror = 2;
                            } else if ( diff < -143360L ) {
                                tiles = 0;
                            } else if ( diff < -81920L ) {
                                tiles = 1;
                            } else if ( diff < -10L ) {
                                tiles = 2;
                            }
                        } else if ( karts[ kartIndex ].isSteeringLeft() > 0 ) {
                            tiles = 1;
                        } else if ( karts[ kartIndex ].isSteeringRight() > 0 ) {
                            tiles = 1;
                            mirror = 2;
                        } else {
                            long steer;


                            // Without a steering flag, a steer rate beyond plus or minus 410 still
                            // turns the player's sprite to view 2, mirrored for positive rates.
                            if ( ( steer = karts[ kartIndex ].getSteerRate() ) > 410L ) {
                                tiles = 2;
                                mirror = 2;
                            } else if ( steer < -410L ) {
                                tiles = 2;
                            }
                        }

                        long lateralDepth;
                        int frame;


                        // Same depth-based frame choice and clamping as for scenery, but over the
                        // kart frame count.
                        if ( ( frame = ( int ) ( ( lateralDepth = track.depthTable[ track.screenHeight - width ] ) * SpriteSet.frameCount / 4096L ) - 1 ) >= SpriteSet.frameCount ) {
                            frame = SpriteSet.frameCount - 1;
                        }

                        if ( frame < 0 ) {
                            frame = 0;
                        }

                        Application.screen.drawSprite( karts[ kartIndex ].kartSprites[ tiles ].frames[ frame ], midX, width - scene4.cameraOffsetY, mirror );
                        BoostEffect hud;


                        // check for 1st Kart
                        if ( kartIndex == 0 && ( hud = karts[ kartIndex ].getBoostEffect() ) != null ) {
                            // Boost sprites are placed relative to the player sprite, with offsets
                            // scaled by track.scale / 4096; at scale 4096 and view 3 offsetB is -3
                            // normally and 3 when mirrored.
                            int offsetA = ( int ) ( ( long ) 23 * track.scale / 4096L );
                            int offsetB = ( int ) ( ( 7 * ( tiles - 3 ) - 3 ) * track.scale / 4096L );


                            if ( mirror > 0 ) {
                                offsetB = ( int ) ( ( 7 * ( 3 - tiles ) + 3 ) * track.scale / 4096L );
                            }

                            // The boost is drawn twice, the second copy offsetC further left.
                            int offsetC = ( int ) ( 20L * track.scale / 4096L );
                            hud.setPosition( midX - offsetB, width - offsetA - scene4.cameraOffsetY );
                            hud.draw();
                            hud.setPosition( midX - offsetB - offsetC, width - offsetA - scene4.cameraOffsetY );
                            hud.draw();
                        }
                    }
                }
            }
        }

        RaceScene scene5 = this;
        if ( drawEffects ) {
            // Weather needs both the effect for this level and the global effects option.
            if ( scene5.weatherEffect != null && Options.effectsEnabled ) {
                WeatherEffect effect = scene5.weatherEffect;


                if ( effect.vertical ) {
                    for ( idx = 0; idx < effect.count; ++idx ) {
                        // Falling particles move down by speed * 2 * scale / 4096 per frame and
                        // wrap at the screen height; screen size and scale are read from
                        // Application.renderer rather than from this scene.
                        effect.ys[ idx ] += ( int ) ( ( long ) effect.speeds[ idx ] * ( 2L * Application.renderer.track.scale ) / 4096L );


                        if ( effect.ys[ idx ] > Application.renderer.track.screenHeight ) {
                            effect.ys[ idx ] -= Application.renderer.track.screenHeight;
                        }
                    }
                } else {
                    for ( idx = 0; idx < effect.count; ++idx ) {
                        // Slanted particles move 10 left and 23 down per frame, wrapping at each
                        // screen edge.
                        effect.xs[ idx ] -= 10;


                        if ( effect.xs[ idx ] < 0 ) {
                            effect.xs[ idx ] += Application.renderer.track.screenWidth;
                        }

                        effect.ys[ idx ] += 23;


                        if ( effect.ys[ idx ] > Application.renderer.track.screenHeight ) {
                            effect.ys[ idx ] -= Application.renderer.track.screenHeight;
                        }
                    }

                    // Counts the timer down by frameDelta converted with * 1000 / 4096.
                    effect.timer -= ( int ) ( Application.renderer.frameDelta * 1000L / 4096L );


                    if ( effect.timer <= 0 ) {
                        Randomizer.nextRandom();
                        Randomizer.nextRandom();
                        // The reload value is 3000 to 3999; the calls before and after advance the
                        // shared random sequence, so removing them changes every later random
                        // value.
                        effect.timer = 3000 + FixedMath.abs( Randomizer.nextRandom() ) % 1000;
                        Randomizer.nextRandom();
                    }
                }

                scene5.weatherEffect.draw();
            }

        }

    }

    /**
     * Builds the kart list and starting grid for a mode: 10 and above gives four karts with a grid
     * picked by count % 10, 4 gives four karts, 2 gives two, 1 gives a solo kart plus a ghost when
     * a best lap exists, and 0 gives one kart. Every branch uses the same four-entry tables and
     * the closing loop applies them in order.
     */
    public final void setDetail( int count ) {
        long[] positions = new long[ 4 ];
        long[] lateralOffsets = new long[ 4 ];
        long[] speedValues = new long[ 4 ];
        long[] limits = new long[ 4 ];
        String[] names = new String[ 4 ];
        names[ 0 ] = PlayerNames.current;
        names[ 1 ] = Application.texts.get( "RIDER_NAME_0" );
        names[ 2 ] = Application.texts.get( "RIDER_NAME_1" );
        names[ 3 ] = Application.texts.get( "RIDER_NAME_2" );

        // Values ending in 0, 1 or 2 move the player to the 150, 100 or 50 slot, and any other
        // last digit starts it from 1.0. The player's speed comes from Race.getPlayerSpeed instead
        // of the fixed 470.
        if ( count >= 10 ) {
            discardBestSnapshot();
            int variant;

            if ( ( variant = count % 10 ) == 0 ) {
                positions[ 0 ] = 614400L; //150.0f;
                positions[ 1 ] = 409600L; //100.0f;
                positions[ 2 ] = 204800L; //  50.0f;
                positions[ 3 ] = 4096L;  // 1.0f;
                lateralOffsets[ 0 ] = -2457L; //-0.6f;
                lateralOffsets[ 1 ] = 2457L; // 0.6f;
                lateralOffsets[ 2 ] = -2457L; //-0.6f;
                lateralOffsets[ 3 ] = 2457L; // 0.6f;
            } else if ( variant == 1 ) {
                positions[ 0 ] = 409600L; //100.0f;
                positions[ 1 ] = 614400L; //150.0f;
                positions[ 2 ] = 204800L; //  50.0f;
                positions[ 3 ] = 4096L;  // 1.0f;
                lateralOffsets[ 0 ] = 2457L; // 0.6f;
                lateralOffsets[ 1 ] = -2457L; //-0.6f;
                lateralOffsets[ 2 ] = -2457L; //-0.6f;
                lateralOffsets[ 3 ] = 2457L; // 0.6f;
            } else if ( variant == 2 ) {
                positions[ 0 ] = 204800L; //  50.0f;
                positions[ 1 ] = 614400L; //150.0f;
                positions[ 2 ] = 409600L; //100.0f;
                positions[ 3 ] = 4096L;  // 1.0f;
                lateralOffsets[ 0 ] = -2457L; //-0.6f;
                lateralOffsets[ 1 ] = -2457L; //-0.6f;
                lateralOffsets[ 2 ] = 2457L; // 0.6f;
                lateralOffsets[ 3 ] = 2457L; // 0.6f;
            } else {
                positions[ 0 ] = 4096L;  // 1.0f;
                positions[ 1 ] = 614400L; //150.0f;
                positions[ 2 ] = 409600L; //100.0f;
                positions[ 3 ] = 204800L; //  50.0f;
                lateralOffsets[ 0 ] = 2457L; // 0.6f;
                lateralOffsets[ 1 ] = -2457L; //-0.6f;
                lateralOffsets[ 2 ] = 2457L; // 0.6f;
                lateralOffsets[ 3 ] = -2457L; //-0.6f;
            }

            speedValues[ 0 ] = Race.getPlayerSpeed();
            speedValues[ 1 ] = 2969600L; //725.0f;
            speedValues[ 2 ] = 2867200L; //700.0f;
            speedValues[ 3 ] = 2662400L; //650.0f;
            limits[ 0 ] = 737280L; //180.0f;
            limits[ 1 ] = 737280L; //180.0f;
            limits[ 2 ] = 819200L; //200.0f;
            limits[ 3 ] = 921600L; //225.0f;
            discardPendingSnapshot();
            discardBestSnapshot();
            kartCount = 4;
            // Each kart is created before any of them gets the shared array through setOpponents,
            // so every kart sees the full set.
            karts = new Kart[ kartCount ];


            for ( int i = 0; i < kartCount; ++i ) {
                karts[ i ] = new Kart();
            }

            for ( int i = 0; i < kartCount; ++i ) {
                karts[ i ].setOpponents( kartCount, karts );
            }

            karts[ 0 ].setControlMode( 1 );
        } else if ( count == 4 ) {
            // Fixed four-kart grid with the player at the rear; the other three start at 50, 100
            // and 150.
            discardBestSnapshot();
            positions[ 0 ] = 4096L;  // 1.0f;
            positions[ 1 ] = 204800L; //  50.0f;
            positions[ 2 ] = 409600L; //100.0f;
            positions[ 3 ] = 614400L; //150.0f;
            lateralOffsets[ 0 ] = 2457L; // 0.6f;
            lateralOffsets[ 1 ] = -2457L; //-0.6f;
            lateralOffsets[ 2 ] = 2457L; // 0.6f;
            lateralOffsets[ 3 ] = -2457L; //-0.6f;
            speedValues[ 0 ] = 1925120L; //470.0f;
            speedValues[ 1 ] = 2969600L; //725.0f;
            speedValues[ 2 ] = 2867200L; //700.0f;
            speedValues[ 3 ] = 2662400L; //650.0f;
            limits[ 0 ] = 737280L; //180.0f;
            limits[ 1 ] = 737280L; //180.0f;
            limits[ 2 ] = 819200L; //200.0f;
            limits[ 3 ] = 921600L; //225.0f;
            discardPendingSnapshot();
            discardBestSnapshot();
            kartCount = count;
            karts = new Kart[ kartCount ];


            for ( int i = 0; i < kartCount; ++i ) {
                karts[ i ] = new Kart();
            }

            for ( int i = 0; i < kartCount; ++i ) {
                karts[ i ].setOpponents( kartCount, karts );
            }

            karts[ 0 ].setControlMode( 1 );
        } else if ( count == 2 ) {
            // Two karts start side by side at 150, offset to either side.
            discardBestSnapshot();
            positions[ 0 ] = 614400L; //150.0f;
            positions[ 1 ] = 614400L; //150.0f;
            lateralOffsets[ 0 ] = -2457L; //-0.6f;
            lateralOffsets[ 1 ] = 2457L; // 0.6f;
            speedValues[ 0 ] = 1925120L; //470.0f;
            speedValues[ 1 ] = 2969600L; //725.0f;
            limits[ 0 ] = 737280L; //180.0f;
            limits[ 1 ] = 737280L; //180.0f;
            discardPendingSnapshot();
            discardBestSnapshot();
            kartCount = count;
            karts = new Kart[ kartCount ];


            for ( int i = 0; i < kartCount; ++i ) {
                karts[ i ] = new Kart();
            }

            for ( int i = 0; i < kartCount; ++i ) {
                karts[ i ].setOpponents( kartCount, karts );
            }

            karts[ 0 ].setControlMode( 1 );


        } else if ( count == 1 ) {
            // 1 ghost kart in single player mode
            positions[ 0 ] = 614400L; //150.0f;
            // A new pending record is started for this run and any existing best lap is kept.
            lateralOffsets[ 0 ] = 0L; //0.0f;
            speedValues[ 0 ] = 1925120L; //470.0f;
            limits[ 0 ] = 737280L; //180.0f;
            pendingSnapshot = new GhostRecord();

            // The ghost is added only for a best lap with samples; it gets control mode 2, no
            // setOpponents call, and the index-1 entries of the tables, which are still zero.
            if ( bestSnapshot != null && bestSnapshot.getSampleCount() > 0 ) {
                kartCount = count + 1;
                karts = new Kart[ kartCount ];


                for ( int i = 0; i < kartCount; ++i ) {
                    karts[ i ] = new Kart();
                }

                karts[ 0 ].setControlMode( 1 );
                karts[ 1 ].setControlMode( 2 );
            } else {
                kartCount = count;
                karts = new Kart[ kartCount ];


                for ( int i = 0; i < kartCount; ++i ) {
                    karts[ i ] = new Kart();
                }

                for ( int i = 0; i < kartCount; ++i ) {
                    karts[ i ].setOpponents( kartCount, karts );
                }

                karts[ 0 ].setControlMode( 1 );
            }
        } else if ( count == 0 ) {
            // A single kart with no ghost; any best lap is discarded.
            discardBestSnapshot();
            kartCount = 1;
            positions[ 0 ] = 614400L; //150.0f;
            lateralOffsets[ 0 ] = 0L; //0.0f;
            speedValues[ 0 ] = 1925120L; //470.0f;
            limits[ 0 ] = 737280L; //180.0f;
            karts = new Kart[ kartCount ];


            for ( int i = 0; i < kartCount; ++i ) {
                karts[ i ] = new Kart();
            }

            karts[ 0 ].setControlMode( 1 );
        }

        // Applies position, lateral offset, speed and limit by index, and rank and name in grid
        // order, so kart 0 always carries the current player's name.
        for ( int i = 0; i < kartCount; ++i ) {
            karts[ i ].setPosition( positions[ i ], lateralOffsets[ i ], speedValues[ i ], limits[ i ] );
            karts[ i ].setRank( i );
            karts[ i ].setName( names[ i ] );
        }

        // Always leaves the scene in the pre-start state, so startRace must follow.
        raceState = 0;
    }
}

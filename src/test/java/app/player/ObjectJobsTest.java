/*
 * Builds TaskRunners from a type code and an optional target, then checks what each type does.
 * Types 9 and 4 build a MediaExtractor or StreamDecoder holding a holder's own references, and
 * types 15 and 19 build a Source or BufferedSource around the runner's target. Type 6 forwards to
 * a DataSource through a RequestWrapper, type 24 releases PermitPool permits, and type 8 tracks a
 * connection state under version and kind rules.
 */
package app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import coroutine.Continuation;

import error.NoMatchException;

import flow.DataResult;

import function.Observable;

import holder.TrackHolder;

import loader.LoadRequest;
import loader.Source;

import modules.ModuleHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import runtime.ExtractorConfig;
import runtime.MediaExtractor;
import runtime.PermitPool;
import runtime.StreamDecoder;
import runtime.TrackConfig;

import source.SourceProvider;

import store.ActiveState;
import store.ConnectionState;
import store.DataSource;
import store.ErrorState;
import store.InitialState;
import store.SuccessState;

import stream.BufferedSource;

import update.RequestWrapper;

/** Media objects, loaders, the data store, slots and connection states. */
@RunWith(RobolectricTestRunner.class)
public class ObjectJobsTest {

    @Test
    public void makesTheMediaObjects() {
        ModuleHolder module = new ModuleHolder();
        module.config = new ExtractorConfig();
        module.session = new Session();
        // The cast fails unless type 9 yields a MediaExtractor. assertSame shows the config and
        // session are shared, not copied.
        MediaExtractor extractor = (MediaExtractor) new TaskRunner(9, module).createExtractor();
        assertSame(module.config, extractor.config);
        assertSame(module.session, extractor.session);

        TrackHolder tracks = new TrackHolder();
        tracks.firstSource = new SourceProvider() { };
        tracks.secondSource = new SourceProvider() { };
        tracks.thirdSource = new SourceProvider() { };
        tracks.fourthSource = new SourceProvider() { };
        tracks.firstConfig = new TrackConfig();
        tracks.secondConfig = new TrackConfig();
        tracks.session = new Session();
        // Type 4 passes the holder's fields to the constructor in order: four sources, two
        // configs, then the session.
        StreamDecoder decoder = (StreamDecoder) new TaskRunner(4, tracks).createExtractor();
        assertSame(tracks.firstSource, decoder.firstSource);
        assertSame(tracks.secondSource, decoder.secondSource);
        assertSame(tracks.thirdSource, decoder.thirdSource);
        assertSame(tracks.fourthSource, decoder.fourthSource);
        assertSame(tracks.firstConfig, decoder.firstConfig);
        assertSame(tracks.secondConfig, decoder.secondConfig);
        assertSame(tracks.session, decoder.session);
    }

    @Test
    public void makesALoader() {
        LoadRequest request = new LoadRequest() { };
        TaskRunner pooled = new TaskRunner(15);
        // The runner's own target is the BufferPool that the Source keeps.
        assertSame(pooled.target, ((Source) pooled.createDecoder(request)).pool);
        TaskRunner buffered = new TaskRunner(19);
        BufferedSource source = (BufferedSource) buffered.createDecoder(request);
        // The type-19 runner's target is a second TaskRunner, of type 16, which the BufferedSource
        // wraps.
        assertSame(buffered.target, source.runner);
        assertEquals(16, source.runner.type);
    }

    @Test
    public void updatesTheDataStore() {
        // A one-slot array lets the anonymous store record its argument, since captured locals
        // must be effectively final.
        Object[] handed = new Object[1];
        DataResult data = new DataResult() { };
        DataSource store = new DataSource() {
            @Override
            public Object transform(Observable source, Continuation continuation) {
                handed[0] = source;
                return "updated";
            }

            @Override
            public DataResult getData() {
                return data;
            }
        };
        TaskRunner runner = new TaskRunner(6, store);
        Observable source = new Observable() { };
        assertEquals("updated", runner.transform(source, new Continuation() { }));
        // transform's result comes back unchanged, but the store is handed a RequestWrapper around
        // source, not source itself.
        assertSame(source, ((RequestWrapper) handed[0]).source);
        assertSame(data, runner.getData());
    }

    @Test
    public void releasesASlotOnlyOnSuccess() {
        TaskRunner runner = new TaskRunner(24);
        // Type 24's target is a PermitPool. After the false call one permit is available, and the
        // true call with 2 raises that to 3.
        PermitPool pool = (PermitPool) runner.target;
        runner.releaseSlot(2, false);
        assertEquals(1, pool.availablePermits());
        runner.releaseSlot(2, true);
        assertEquals(3, pool.availablePermits());
    }

    @Test
    public void followsAConnectionsState() {
        TaskRunner runner = new TaskRunner(8);
        // A new type-8 runner starts at the shared InitialState, version 0.
        assertSame(InitialState.INSTANCE, runner.currentState());
        ActiveState active = new ActiveState(1);
        runner.updateState(active);
        assertSame(active, runner.currentState());
    }

    @Test
    public void stateRules() {
        TaskRunner runner = new TaskRunner(8);
        ActiveState active = new ActiveState(2);
        runner.updateState(active);
        // At the same version 2 the success does not replace the active state, but version 3 then
        // does.
        runner.updateState(new SuccessState(2));
        assertSame(active, runner.currentState());
        SuccessState success = new SuccessState(3);
        runner.updateState(success);
        assertSame(success, runner.currentState());
        ErrorState error = new ErrorState(0);
        // An error replaces the state even at version 0, and a later ActiveState at version 9
        // leaves the error in place.
        runner.updateState(error);
        runner.updateState(new ActiveState(9));
        assertSame(error, runner.currentState());

        NullPointerException npe = assertThrows(NullPointerException.class, () -> runner.updateState(null));
        // The message names newState, in the form Checks.checkNotNull builds.
        assertTrue(npe.getMessage().contains("newState"));

        TaskRunner other = new TaskRunner(8);
        // A ConnectionState subclass of no known kind is taken without error, and the next update
        // then throws NoMatchException.
        other.updateState(new ConnectionState(1) { });
        assertThrows(NoMatchException.class, () -> other.updateState(new ActiveState(2)));
    }
}

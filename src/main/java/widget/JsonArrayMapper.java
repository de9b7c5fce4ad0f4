package widget;

import java.util.List;

import org.json.JSONArray;

public final class JsonArrayMapper extends kotlin.jvm.internal.FunctionReferenceImpl implements kotlin.jvm.functions.Function1 {
    public final int mode;

    public JsonArrayMapper(int arity, Object receiver, Class owner, String name, String signature, int mode) {
        super(arity, receiver, owner, name, signature, 0);
        this.mode = mode;
    }

    /**
     * Modes 0, 1 and 3 parse a JSONArray into a playlist. Mode 2 and any other mode ask the
     * receiver, cast to MediaCache, whether a list is cached.
     */
    public final Object invoke(Object p1) {
        switch (mode) {
            case 0:
            case 1:
            case 3:
                JSONArray array = (JSONArray) p1;
                return DeviceApiClient.parsePlaylist(array);
            case 2:
            default:
                List list = (List) p1;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(list, "p0");
                return ((MediaCache) receiver).isPlaylistCached(list);
        }
    }
}

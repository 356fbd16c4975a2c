/* Injected into every page (several times per page): defines window.BKBridge once.
   BKBridge.call(name, params, callback) sends (name, callback id, URI-encoded JSON params) to
   NativeBridge.JsBridge; the app answers through BKBridge.ResultCallBack(id, data). */
(function () {
    if (window.BKBridge) {
        return;
    }
    var callbacks = {};
    var seq = 0;
    window.BKBridge = {
        call: function (name, params, callback) {
            seq += 1;
            var id = name + '_' + seq + '_' + new Date().getTime();
            if (typeof callback === 'function') {
                callbacks[id] = callback;
            }
            NativeBridge.JsBridge(name, id, encodeURIComponent(JSON.stringify(params || {})));
            return id;
        },
        ResultCallBack: function (id, data) {
            var callback = callbacks[id];
            if (callback) {
                callback(data);
            }
        }
    };
})();

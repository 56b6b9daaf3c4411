// The page side of the player channel: answers each request by asking the cloud service.
(function () {
    "use strict";
    function call(request) {
        if (request.op === "close") return Promise.resolve({ ok: true });
        if (request.op === "navigateBack") {
            var handled = !!(history.state && history.state.depth > 0);
            if (handled) history.back();
            return Promise.resolve({ ok: true, handled: handled });
        }
        var fields = Object.assign({}, request);
        delete fields.id;
        delete fields.op;
        return fetch("/api/player/" + encodeURIComponent(request.op), {
            method: "POST",
            credentials: "same-origin",
            headers: { "Content-Type": "application/json" },
            body: JSON.stringify(fields)
        }).then(function (response) {
            if (!response.ok) throw new Error(response.status);
            return response.json();
        }).then(function (data) {
            if (!data || typeof data !== "object") throw new Error("reply");
            return Object.assign({ ok: true }, data);
        });
    }

    window.addEventListener("message", function (event) {
        if (event.data !== "pdz-player-connect-v1" || !event.ports || !event.ports[0]) return;
        var port = event.ports[0];
        port.onmessage = function (message) {
            var request;
            try {
                request = JSON.parse(message.data);
            } catch (e) {
                return;
            }
            Promise.resolve(request).then(call).catch(function () {
                return { ok: false, error: "unavailable" };
            }).then(function (reply) {
                reply.id = request.id;
                port.postMessage(JSON.stringify(reply));
            });
        };
        port.postMessage(JSON.stringify({ event: "ready" }));
    });
})();

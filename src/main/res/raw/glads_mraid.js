(function () {
	var state = 'loading', placement = 'inline', viewable = false, listeners = {};
	function fire(event, args) {
		(listeners[event] || []).slice().forEach(function (listener) { listener.apply(null, args); });
	}
	function call(command, query) {
		window.location.href = 'mraid://' + command + (query ? '?' + query : '');
	}
	window.mraid = {
		getVersion: function () { return '2.0'; },
		getState: function () { return state; },
		getPlacementType: function () { return placement; },
		isViewable: function () { return viewable; },
		addEventListener: function (event, listener) {
			(listeners[event] = listeners[event] || []).push(listener);
		},
		removeEventListener: function (event, listener) {
			listeners[event] = (listeners[event] || []).filter(function (f) { return listener && f !== listener; });
		},
		close: function () { call('close'); },
		expand: function () { call('expand'); },
		open: function (url) { call('open', 'url=' + encodeURIComponent(url)); },
		useCustomClose: function (flag) { call('usecustomclose', 'value=' + !!flag); },
		fireReady: function (type) {
			placement = type;
			state = 'default';
			viewable = true;
			fire('ready', []);
			fire('stateChange', [state]);
			fire('viewableChange', [true]);
		},
		setState: function (value) { state = value; fire('stateChange', [value]); },
		setViewable: function (value) { viewable = value; fire('viewableChange', [value]); }
	};
})();

// served from the app's assets in place of the server's /p_resources/js/common.js
window.dsalesAssets = true;

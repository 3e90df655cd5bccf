/**
 * 把url中参数name的值设为value
 */
function setParam(url, name, value) {
	var hash = url.indexOf("#");
	if (hash >= 0) url = url.substring(0, hash);
	var parts = url.split("?");
	var params = parts.length > 1 ? parts[1].split("&") : [];
	var kept = [];
	for (var i = 0; i < params.length; i++) {
		if (params[i] != "" && params[i].split("=")[0] != encodeURIComponent(name)) kept.push(params[i]);
	}
	kept.push(encodeURIComponent(name) + "=" + encodeURIComponent(value));
	return parts[0] + "?" + kept.join("&");
}

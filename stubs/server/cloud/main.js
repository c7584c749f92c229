// Cloud code: the functions the Android app calls with ParseCloud.callFunctionInBackground.
require('./account');
require('./people');
require('./messages');

/* Stand-in for the native engine libvaci_tvcore.so: an empty shared library, built with gcc -shared -fPIC
 * into the bundled asset vaci_tvcore/vaci_tvcore.so, so that TVBusManager's System.load of the unpacked file
 * loads a real library on this machine. The engine's Java side is stubs/java/com/zalmemex/engine/TVCore.java. */
